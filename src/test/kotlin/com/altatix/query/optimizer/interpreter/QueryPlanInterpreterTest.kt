/*
 * Passes one fixed EXPLAIN ANALYZE text through two interpreters: LocalAgentQueryPlanInterpreter
 * over a LocalAgent, and LlmQueryPlanInterpreter over a langchain4j ChatModel. Both helpers return
 * a canned answer and ignore the prompt. The tests check that JSON is taken from inside a fenced
 * block and that unknown fields are ignored. They also check that lower-case severities are read
 * and unknown enum values fall back to defaults, and that a non-JSON answer gives score 0 with the
 * raw text in the summary. The last test sends a real AnthropicChatModel request to a local Python
 * HTTP server script.
 */
package com.altatix.query.optimizer.interpreter

import com.altatix.query.optimizer.api.LocalAgent
import com.altatix.query.optimizer.model.ExecutionPlan
import com.altatix.query.optimizer.model.PlanNode
import com.altatix.query.optimizer.model.SeverityLevel
import com.altatix.query.optimizer.model.SuggestionType
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.model.anthropic.AnthropicChatModel
import dev.langchain4j.model.chat.ChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import java.net.ServerSocket
import java.net.Socket
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class QueryPlanInterpreterTest {
    private val rawPlan = """
        Seq Scan on users  (cost=0.00..250.00 rows=1 width=100) (actual time=0.010..2.500 rows=0 loops=1)
          Filter: ((email)::text = 'a'::text)
        Planning Time: 0.100 ms
    """.trimIndent()
    /**
     * The numbers 0.1, 2.5 and 250.0 are the planning time, actual time and cost that appear in
     * `rawPlan`.
     */
    private val plan = ExecutionPlan("SELECT * FROM users WHERE users.email = 'a'", rawPlan, PlanNode(rawPlan), 0.1, 2.5, 250.0)

    /**
     * The JSON sits after prose inside a ```json fence. It carries an extra field, a lower-case
     * severity, an unknown suggestion type and an unknown severity.
     */
    private val fencedAnswer = """
        Here is my analysis:
        ```json
        {"efficient": false, "efficiencyScore": 40, "summary": "Full scan", "extra": 1,
         "bottlenecks": [{"nodeType": "Seq Scan", "severity": "warning", "timeMs": 2.5}],
         "suggestions": [{"type": "SOMETHING_NEW", "severity": "URGENT", "description": "Index it"}]}
        ```
    """.trimIndent()

    private fun agent(answer: String) = object : LocalAgent {
        override suspend fun ask(prompt: String) = answer
    }

    private fun chatModel(answer: String) = object : ChatModel {
        override fun doChat(chatRequest: ChatRequest): ChatResponse = ChatResponse.builder().aiMessage(AiMessage.from(answer)).build()
    }

    @Test
    fun `both interpreters read the JSON answer and default what they do not know`() = runBlocking {
        // Worked trace: "warning" is read as WARNING, "SOMETHING_NEW" falls back to REWRITE_QUERY,
        // and "URGENT" falls back to INFO. The score, summary and timeMs are copied unchanged.
        listOf(
            LocalAgentQueryPlanInterpreter(agent(fencedAnswer)),
            LlmQueryPlanInterpreter(chatModel(fencedAnswer)),
        ).forEach { interpreter ->
            val analysis = interpreter.interpret(plan.query, plan, null)
            assertEquals(40, analysis.efficiencyScore)
            assertEquals("Full scan", analysis.summary)
            assertEquals(SeverityLevel.WARNING, analysis.bottlenecks.single().severity)
            assertEquals(2.5, analysis.bottlenecks.single().timeMs)
            assertEquals(SuggestionType.REWRITE_QUERY, analysis.suggestions.single().type)
            assertEquals(SeverityLevel.INFO, analysis.suggestions.single().severity)
        }
    }

    @Test
    fun `an answer that is not JSON gives a zero score with the raw answer`() = runBlocking {
        val local = LocalAgentQueryPlanInterpreter(agent("I cannot help")).interpret(plan.query, plan, null)
        val api = LlmQueryPlanInterpreter(chatModel("no json here")).interpret(plan.query, plan, null)

        // Both interpreters give 0 instead of throwing. Each one uses its own summary prefix and
        // keeps the raw answer in the summary.
        assertEquals(0 to 0, local.efficiencyScore to api.efficiencyScore)
        assertTrue(local.summary.startsWith("CLI response parsing failed") && "I cannot help" in local.summary)
        assertTrue(api.summary.startsWith("LLM response parsing failed") && "no json here" in api.summary)
    }

    @Test
    fun `the Anthropic API path works through the HTTP stand-in`() = runBlocking {
        // Binding to port 0 makes the system pick a free port, which is then passed to the server
        // script.
        val port = ServerSocket(0).use { it.localPort }
        val server = ProcessBuilder("python3", "stubs/anthropic_api.py", port.toString()).redirectErrorStream(true).start()
        try {
            // Polls for up to about five seconds (50 tries 100 ms apart) until the server accepts
            // a connection. If it never does, the loop ends and the request below fails.
            for (attempt in 1..50) {
                if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) break
                Thread.sleep(100)
            }
            // `baseUrl` sends the client's requests to the local server.
            val model = AnthropicChatModel.builder().apiKey("test-key").baseUrl("http://127.0.0.1:$port/v1/").modelName("claude-sonnet-4-6").build()

            val analysis = LlmQueryPlanInterpreter(model).interpret(plan.query, plan, null)

            assertEquals("CREATE INDEX ON users (email);", analysis.suggestions.single().suggestedSql)
            assertEquals(2.5, analysis.bottlenecks.single().timeMs)
            assertEquals(false, analysis.isEfficient)
        } finally {
            // Stops the server process even when an assertion fails.
            server.destroy()
        }
    }
}
