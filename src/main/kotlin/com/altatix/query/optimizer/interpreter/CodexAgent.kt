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

class CodexAgent(
    private val commander: CommandExecutor = DefaultCommandExecutor(),
    private val timeoutMs: Long = DEFAULT_TIMEOUT_MS,
) : LocalAgent, Logging {

    override suspend fun ask(prompt: String): String {
        // As in ClaudeAgent, the prompt goes through a temp file so it needs no shell escaping.
        val promptFile = withContext(Dispatchers.IO) {
            Files.createTempFile("codex-agent-", ".txt").also { path ->
                Files.writeString(path, prompt)
            }
        }
        try {
            info { "Invoking codex CLI: \n$prompt" }
            val result = commander.execute(
                Command(
                    command = listOf(
                        "sh",
                        "-c",
                        // "-" makes codex exec read the prompt from stdin; /tmp is no git repository,
                        // so the repository check is skipped. Only the final message goes to stdout.
                        "cd /tmp && codex exec --skip-git-repo-check - < '${promptFile.toAbsolutePath()}'",
                    ),
                    timeoutMs = timeoutMs,
                ),
            ).requireSuccess("codex CLI")
            return result.stdout
        } finally {
            withContext(NonCancellable + Dispatchers.IO) {
                Files.deleteIfExists(promptFile)
            }
        }
    }

    companion object {
        const val DEFAULT_TIMEOUT_MS: Long = 120_000
    }
}
