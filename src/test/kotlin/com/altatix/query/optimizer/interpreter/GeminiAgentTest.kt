/*
 * Checks that GeminiAgent gives up on a process that never writes output. A temporary shell script
 * that sleeps for a minute is used as the executable. With a 500 ms timeout, `ask` must raise
 * CommandExecutionException with that timeout in its message, and the JUnit 10 s limit fails the
 * test if it hangs.
 */
package com.altatix.query.optimizer.interpreter

import com.altatix.utility.command.CommandExecutionException
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout

class GeminiAgentTest {
    @Test
    @Timeout(10)
    fun `a process that stays silent times out on each attempt instead of hanging`() = runBlocking {
        val silent = Files.createTempFile("silent-gemini-", ".sh")
        try {
            // `exec` makes sleep the script's own process, so stopping that process stops the
            // sleep.
            Files.writeString(silent, "#!/bin/sh\nexec sleep 60\n")
            silent.toFile().setExecutable(true)

            val error = assertFailsWith<CommandExecutionException> {
                GeminiAgent(timeoutMs = 500, executable = silent.toString()).ask("hello")
            }
            assertEquals("Gemini CLI timed out after 500ms.", error.message)
        } finally {
            // Runs even when the assertion fails, so the temporary file is removed.
            Files.deleteIfExists(silent)
        }
    }
}
