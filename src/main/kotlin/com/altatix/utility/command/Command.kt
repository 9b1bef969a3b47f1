package com.altatix.utility.command

/**
 * One process to run: the program and its arguments, and how long it may take.
 */
data class Command(
    val command: List<String>,
    val timeoutMs: Long,
)

/**
 * What a finished process left: its exit code and both of its streams.
 */
data class CommandResult(
    val exitCode: Int,
    val stdout: String,
    val stderr: String,
) {
    /**
     * Standard output followed by standard error, for messages.
     */
    val output: String
        get() = listOf(stdout, stderr).filter { it.isNotBlank() }.joinToString("\n")

    fun requireSuccess(name: String): CommandResult {
        if (exitCode != 0) {
            throw CommandExecutionException("$name exited with code $exitCode. Output:\n$output")
        }
        return this
    }
}

class CommandExecutionException(
    message: String,
    cause: Throwable? = null,
) : RuntimeException(message, cause)

interface CommandExecutor {
    suspend fun execute(command: Command): CommandResult
}
