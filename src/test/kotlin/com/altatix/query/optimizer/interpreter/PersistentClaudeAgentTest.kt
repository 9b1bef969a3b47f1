package com.altatix.query.optimizer.interpreter

import com.altatix.utility.command.CommandExecutionException
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class PersistentClaudeAgentTest {
    private val mapper = jacksonObjectMapper()

    @Test
    fun `one claude process answers prompts one after another`() = runBlocking {
        PersistentClaudeAgent(timeoutMs = 20_000).use { agent ->
            val withPlan = agent.ask(
                "## Execution Plan (EXPLAIN ANALYZE)\n```text\nSeq Scan on orders  (cost=0.00..1.00 rows=1 width=4) " +
                    "(actual time=0.01..0.75 rows=1 loops=1)\n  Filter: (total > 5)\n```\n",
            )
            val withoutPlan = agent.ask("## Execution Plan\nEXPLAIN ANALYZE was not available.")

            assertEquals("CREATE INDEX ON orders (total);", mapper.readTree(withPlan)["suggestions"][0]["suggestedSql"].asText())
            assertEquals(50, mapper.readTree(withoutPlan)["efficiencyScore"].asInt())
        }
    }

    @Test
    fun `an error result fails the prompt without a retry`() = runBlocking {
        val answersWithError = listOf("-c", "read request; echo '{\"type\":\"result\",\"is_error\":true,\"result\":\"quota\"}'; sleep 5", "sh")
        PersistentClaudeAgent(executable = "sh", baseArguments = answersWithError, timeoutMs = 5_000).use { agent ->
            val error = assertFailsWith<CommandExecutionException> { agent.ask("hello") }
            assertEquals("Claude CLI result event returned error: quota", error.message)
        }
    }
}
