/*
 * Answers a prompt by running the claude command-line tool through a CommandExecutor. The prompt
 * is written to a temp file, the shell redirects that file into the CLI, and the CLI's standard
 * output becomes the answer. Model and timeout are fixed per instance.
 */
package com.altatix.query.optimizer.interpreter

import com.altatix.logging.Logging
import com.altatix.logging.info
import com.altatix.query.optimizer.api.LocalAgent
import com.altatix.utility.command.Command
import com.altatix.utility.command.CommandExecutor
import com.altatix.utility.command.DefaultCommandExecutor
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

class ClaudeAgent(
    private val commander: CommandExecutor = DefaultCommandExecutor(),
    private val model: String = DEFAULT_MODEL,
    private val timeoutMs: Long = DEFAULT_TIMEOUT_MS,
) : LocalAgent, Logging {

    override suspend fun ask(prompt: String): String {
        // File I/O runs on the IO dispatcher so the calling coroutine's thread is not blocked.
        val promptFile = withContext(Dispatchers.IO) {
            Files.createTempFile("claude-agent-", ".txt").also { path ->
                Files.writeString(path, prompt)
            }
        }
        try {
            info { "Invoking claude CLI (model=$model): \n$prompt" }
            // The command runs from /tmp with the timeout handed to the executor, and its result
            // must pass requireSuccess before stdout is used.
            val result = commander.execute(
                Command(
                    command = listOf(
                        "sh",
                        "-c",
                        // The prompt is fed to the CLI on stdin from the temp file.
                        "cd /tmp && claude -p --output-format text --model '$model' < '${promptFile.toAbsolutePath()}'",
                    ),
                    timeoutMs = timeoutMs,
                ),
            ).requireSuccess("claude CLI")
            return result.stdout
        } finally {
            // Runs on success, failure, timeout or cancellation, so no prompt file is left behind.
            withContext(NonCancellable + Dispatchers.IO) {
                Files.deleteIfExists(promptFile)
            }
        }
    }

    companion object {
        const val DEFAULT_MODEL: String = "claude-sonnet-4-6"
        /**
         * 120_000 ms is two minutes, applied to each CLI invocation.
         */
        const val DEFAULT_TIMEOUT_MS: Long = 120_000
    }
}
