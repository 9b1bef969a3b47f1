/*
 * Runs a prompt through an external command-line process and returns the assistant text it streams
 * back as line-delimited JSON events. ask calls executePrompt at most twice, retrying once on any
 * Exception and logging elapsed time measured from the first start. executePrompt builds the
 * arguments, starts the process with stderr merged into stdout, and passes its reader to
 * readResponse, which collects "message" text until a "result" event or end of stream, all under
 * one timeout. A finally block destroys the process whenever it is still alive, which also ends a
 * read still blocked after a timeout.
 */
package com.altatix.query.optimizer.interpreter

import com.altatix.logging.Logging
import com.altatix.logging.info
import com.altatix.logging.warn
import com.altatix.query.optimizer.api.LocalAgent
import com.altatix.utility.command.CommandExecutionException
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import java.io.BufferedReader
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Implementation of [LocalAgent] using the Gemini CLI.
 * It executes prompts through the local `gemini` binary, reading its `stream-json` output.
 *
 * @param model The model string passed to the `gemini` CLI via `-m`.
 *              Defaults to `"auto"`, in which case `-m` is not passed.
 * @param timeoutMs Timeout for reading the response of each execution attempt (default: 120_000ms).
 * @param executable Name of the `gemini` binary command (default: "gemini").
 * @param workingDirectory Directory the CLI process is started in (default: /tmp).
 */
class GeminiAgent(
    private val model: String = DEFAULT_MODEL,
    private val timeoutMs: Long = DEFAULT_TIMEOUT_MS,
    private val executable: String = DEFAULT_EXECUTABLE,
    private val workingDirectory: Path = DEFAULT_WORKING_DIRECTORY,
) : LocalAgent, Logging {
    /**
     * Used only by parseEvent to turn each output line into a JSON tree.
     */
    private val mapper = jacksonObjectMapper()

    override suspend fun ask(prompt: String): String {
        // Captured once, so the times logged for the retry include the first attempt as well.
        val startedAt = System.nanoTime()
        return try {
            val response = executePrompt(prompt)
            logPromptSuccess(prompt, startedAt, retried = false)
            response
        } catch (firstError: Exception) {
            logPromptFailure(prompt, startedAt, retried = false, error = firstError)

            // A single retry after the first failed attempt.
            try {
                val response = executePrompt(prompt)
                logPromptSuccess(prompt, startedAt, retried = true)
                response
            } catch (secondError: Exception) {
                logPromptFailure(prompt, startedAt, retried = true, error = secondError)
                // Only the second error reaches the caller, and the first one is kept only in the
                // log.
                throw secondError
            }
        }
    }

    private suspend fun executePrompt(prompt: String): String {
        val args = buildArgs(prompt)

        info { "Starting gemini CLI process (model=$model)." }
        // Merging stderr puts any error text into the same stream, where lines that are not JSON
        // are dropped by parseEvent.
        val process =
            withContext(Dispatchers.IO) {
                ProcessBuilder(args)
                    .directory(workingDirectory.toFile())
                    .redirectErrorStream(true)
                    .start()
            }

        try {
            val reader = withContext(Dispatchers.IO) { process.inputReader() }
            val result = readResponse(reader)
            // Reached only after readResponse returns normally, so a timeout or an error event
            // skips the wait and goes straight to the cleanup below.
            val exitCode = withContext(Dispatchers.IO) { process.waitFor() }

            if (exitCode != 0 && result.isBlank()) {
                throw CommandExecutionException("Gemini CLI exited with code $exitCode.")
            }

            return result
        } finally {
            // Runs on success, on failure and on timeout alike, so each attempt leaves no live
            // process behind.
            if (process.isAlive) {
                process.destroy()
                if (process.isAlive) {
                    process.destroyForcibly()
                }
            }
        }
    }

    private fun buildArgs(prompt: String): MutableList<String> {
        val args =
            mutableListOf(
                executable,
                "-p",
                prompt,
                "-o",
                "stream-json",
            )

        // With "auto" no -m flag is passed, and any other value, for example "x", appends "-m x"
        // after the output flags.
        if (model != DEFAULT_MODEL) {
            args.addAll(listOf("-m", model))
        }
        return args
    }

    private suspend fun readResponse(reader: BufferedReader): String {
        val assistantText = StringBuilder()

        return try {
            withTimeout(timeoutMs) {
                while (true) {
                    // readLine blocks and ignores cancellation, so it runs outside this coroutine:
                    // expiry ends the wait, and executePrompt's destroy then ends the read.
                    val line = CoroutineScope(Dispatchers.IO).async { reader.readLine() }.await() ?: break
                    // Blank lines and lines that are not JSON, such as merged stderr output, are
                    // skipped without ending the loop.
                    if (line.isBlank()) continue

                    val node = parseEvent(line) ?: continue

                    // Events with any other type, or with none, are ignored, and a "result" event
                    // returns the text gathered from earlier messages rather than text of its own.
                    when (node.get("type")?.asText()) {
                        "message" -> appendAssistantText(node, assistantText)
                        "result" -> return@withTimeout resolveResult(node, assistantText)
                    }
                }

                // End of stream without a "result" event still succeeds if any assistant text
                // arrived.
                val fallback = assistantText.toString()
                if (fallback.isBlank()) {
                    throw CommandExecutionException("Gemini CLI returned no output.")
                }
                fallback
            }
        } catch (e: TimeoutCancellationException) {
            // Turning the timeout into a CommandExecutionException lets ask retry it, and since
            // each attempt gets its own timeoutMs, a call can wait roughly twice that long.
            throw CommandExecutionException("Gemini CLI timed out after ${timeoutMs}ms.")
        }
    }

    private fun parseEvent(line: String): JsonNode? {
        return try {
            // Any parse failure yields null, so one malformed line never aborts the response.
            mapper.readTree(line)
        } catch (e: Exception) {
            null
        }
    }

    private fun appendAssistantText(
        event: JsonNode,
        assistantText: StringBuilder,
    ) {
        // Only assistant messages count, and their chunks are joined with no separator, so "Hel"
        // then "lo" gives "Hello"; blank chunks are dropped.
        if (event.get("role")?.asText() != "assistant") return
        event.get("content")?.asText()?.takeIf { it.isNotBlank() }?.let(assistantText::append)
    }

    private fun resolveResult(
        event: JsonNode,
        assistantText: StringBuilder,
    ): String {
        // An error status fails the attempt with the event's error text, or with the whole event
        // as JSON when it has no error field.
        if (event.get("status")?.asText() == "error") {
            val errorMessage = event.get("error")?.asText() ?: event.toString()
            throw CommandExecutionException("Gemini CLI result event returned error: $errorMessage")
        }

        val fallback = assistantText.toString()
        if (fallback.isBlank()) {
            throw CommandExecutionException("Gemini CLI returned empty result for successful response.")
        }
        return fallback
    }

    private fun logPromptSuccess(
        prompt: String,
        startedAt: Long,
        retried: Boolean,
    ) {
        val elapsedMs = elapsedMs(startedAt)
        info {
            "Gemini prompt completed in ${elapsedMs}ms (model=$model, retried=$retried, promptChars=${prompt.length})."
        }
    }

    private fun logPromptFailure(
        prompt: String,
        startedAt: Long,
        retried: Boolean,
        error: Exception,
    ) {
        val elapsedMs = elapsedMs(startedAt)
        warn {
            "Gemini prompt failed in ${elapsedMs}ms (model=$model, retried=$retried, promptChars=${prompt.length}, error=${error.message})."
        }
    }

    /**
     * Integer division truncates, so 2_999_999 ns logs as 2 ms.
     */
    private fun elapsedMs(startedAt: Long): Long = (System.nanoTime() - startedAt) / NANOS_PER_MILLISECOND

    companion object {
        const val DEFAULT_MODEL = "auto"
        const val DEFAULT_TIMEOUT_MS = 120_000L
        const val DEFAULT_EXECUTABLE = "gemini"
        const val NANOS_PER_MILLISECOND = 1_000_000L

        /**
         * Only the path is set here, and nothing in this class creates the directory or checks
         * that it exists.
         */
        val DEFAULT_WORKING_DIRECTORY: Path = Path.of("/tmp")
    }
}
