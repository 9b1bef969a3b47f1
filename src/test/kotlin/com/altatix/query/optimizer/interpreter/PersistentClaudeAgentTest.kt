/*
 * Each test opens one PersistentClaudeAgent and closes it through `use`. The first test uses the
 * default executable and checks that two prompts in a row on one instance both get JSON answers.
 * The other tests pass `sh` or `python3` scripts that read requests from stdin and write JSON
 * events on stdout. These scripts cover an error result, a process that never answers, and a reply
 * that arrives after its caller has cancelled.
 */
package com.altatix.query.optimizer.interpreter

import com.altatix.utility.command.CommandExecutionException
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout

class PersistentClaudeAgentTest {
    private val mapper = jacksonObjectMapper()

    @Test
    fun `one claude process answers prompts one after another`() = runBlocking {
        // Both asks go to the same instance, so the process is reused between prompts.
        PersistentClaudeAgent(timeoutMs = 20_000).use { agent ->
            val withPlan = agent.ask(
                "## Execution Plan (EXPLAIN ANALYZE)\n```text\nSeq Scan on orders  (cost=0.00..1.00 rows=1 width=4) " +
                    "(actual time=0.01..0.75 rows=1 loops=1)\n  Filter: (total > 5)\n```\n",
            )
            val withoutPlan = agent.ask("## Execution Plan\nEXPLAIN ANALYZE was not available.")

            assertEquals("CREATE INDEX ON orders (total);", mapper.readTree(withPlan)["suggestions"][0]["suggestedSql"].asText())
            // For the prompt that says no plan was available, the expected score is 50.
            assertEquals(50, mapper.readTree(withoutPlan)["efficiencyScore"].asInt())
        }
    }

    @Test
    fun `an error result fails the prompt without a retry`() = runBlocking {
        // With `sh -c`, the argument after the script becomes `$0`. The script reads one request
        // line, prints a result event with `is_error` true, and then sleeps, so the process is
        // still running while the reply is handled.
        val answersWithError = listOf("-c", "read request; echo '{\"type\":\"result\",\"is_error\":true,\"result\":\"quota\"}'; sleep 5", "sh")
        PersistentClaudeAgent(executable = "sh", baseArguments = answersWithError, timeoutMs = 5_000).use { agent ->
            val error = assertFailsWith<CommandExecutionException> { agent.ask("hello") }
            // The exception message carries the event's result text.
            assertEquals("Claude CLI result event returned error: quota", error.message)
        }
    }

    @Test
    @Timeout(10)
    fun `a process that stays silent times out instead of hanging`() = runBlocking {
        // The script never replies, so only the 500 ms timeout can end `ask`, and the JUnit 10 s
        // limit catches a hang.
        PersistentClaudeAgent(executable = "sh", baseArguments = listOf("-c", "exec sleep 60", "sh"), timeoutMs = 500).use { agent ->
            val error = assertFailsWith<CommandExecutionException> { agent.ask("hello") }
            assertEquals("Persistent claude CLI timed out after 500ms.", error.message)
        }
    }

    @Test
    @Timeout(20)
    fun `a prompt cancelled by its caller leaves no reply for the next prompt`() = runBlocking {
        // Answers each request a second late, in two lines, with the request's own text.
        val echo = """
            import json, sys, time
            for line in sys.stdin:
                text = json.loads(line)["message"]["content"][0]["text"]
                time.sleep(1)
                print(json.dumps({"type": "assistant", "message": {"content": [{"type": "text", "text": text}]}}))
                print(json.dumps({"type": "result", "result": text}), flush=True)
        """.trimIndent()
        PersistentClaudeAgent(executable = "python3", baseArguments = listOf("-c", echo), timeoutMs = 5_000).use { agent ->
            assertNull(withTimeoutOrNull(200) { agent.ask("first") })
            assertEquals("second", agent.ask("second"))
        }
    }
}
