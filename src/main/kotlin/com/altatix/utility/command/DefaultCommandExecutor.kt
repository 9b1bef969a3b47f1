package com.altatix.utility.command

import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the command as a local process. Both streams are drained while it runs, so a full pipe
 * cannot stall it; past the timeout the process is killed and the call fails.
 */
class DefaultCommandExecutor : CommandExecutor {

    override suspend fun execute(command: Command): CommandResult = withContext(Dispatchers.IO) {
        val process = try {
            ProcessBuilder(command.command).start()
        } catch (e: Exception) {
            throw CommandExecutionException("Could not start ${command.command.firstOrNull()}: ${e.message}", e)
        }
        process.outputStream.close()
        var stdout = ""
        var stderr = ""
        val readers = listOf(
            thread { stdout = process.inputStream.bufferedReader().readText() },
            thread { stderr = process.errorStream.bufferedReader().readText() },
        )
        try {
            if (!process.waitFor(command.timeoutMs, TimeUnit.MILLISECONDS)) {
                throw CommandExecutionException(
                    "${command.command.firstOrNull()} timed out after ${command.timeoutMs}ms.",
                )
            }
            readers.forEach { it.join() }
            CommandResult(process.exitValue(), stdout, stderr)
        } finally {
            if (process.isAlive) {
                process.destroyForcibly()
            }
        }
    }
}
