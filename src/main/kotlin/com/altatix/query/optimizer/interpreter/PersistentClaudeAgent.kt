/*
 * Runs one long-lived CLI child process and exchanges prompts with it as newline-delimited JSON
 * over stdin and stdout. A mutex makes each ask call use the shared session alone, from writing
 * the prompt until reading the matching "result" line. ensureSession starts the process lazily and
 * replaces it once it dies. readResponse gathers assistant text until a result event arrives,
 * under one timeout for the whole response. On failure the session is destroyed and cleared, and
 * only failures other than CommandExecutionException get one retry on a new process.
 */
package com.altatix.query.optimizer.interpreter

import com.altatix.logging.Logging
import com.altatix.logging.info
import com.altatix.logging.warn
import com.altatix.query.optimizer.api.LocalAgent
import com.altatix.utility.command.CommandExecutionException
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import java.io.BufferedReader
import java.io.BufferedWriter
import java.nio.file.Path

class PersistentClaudeAgent(
    private val model: String = DEFAULT_MODEL,
    private val timeoutMs: Long = DEFAULT_TIMEOUT_MS,
    private val executable: String = DEFAULT_EXECUTABLE,
    private val baseArguments: List<String> = DEFAULT_BASE_ARGUMENTS,
    private val workingDirectory: Path = DEFAULT_WORKING_DIRECTORY
) : LocalAgent, Logging, AutoCloseable {

    private val mapper = jacksonObjectMapper()
    private val mutex = Mutex()
    /**
     * The shared session is read and replaced only while the mutex is held; null means the next
     * ask starts a process.
     */
    private var session: Session? = null

    /**
     * startedAtNanos is taken before the lock, so the logged time includes waiting behind other
     * callers. Timeouts, error events, parse errors and a closed stdout all surface as
     * CommandExecutionException, so they fail at once; other exceptions, such as an IOException
     * from writing, get one retry.
     */
    override suspend fun ask(prompt: String): String {
        val startedAtNanos = System.nanoTime()
        return mutex.withLock {
            val activeSession = ensureSession()
            try {
                val response = askOnSession(activeSession, prompt)
                logPromptSuccess(prompt, startedAtNanos, retried = false)
                response
            } catch (ex: Exception) {
                // The session may be half-read, with leftover events from this prompt still in
                // stdout, so it is discarded rather than reused.
                closeSession(activeSession)
                session = null

                if (ex is CommandExecutionException) {
                    logPromptFailure(prompt, startedAtNanos, retried = false, error = ex)
                    throw ex
                }

                // Other failures get one retry on a freshly started process.
                val restartedSession = ensureSession()
                try {
                    val response = askOnSession(restartedSession, prompt)
                    logPromptSuccess(prompt, startedAtNanos, retried = true)
                    response
                } catch (retryEx: Exception) {
                    closeSession(restartedSession)
                    session = null
                    logPromptFailure(prompt, startedAtNanos, retried = true, error = retryEx)
                    throw retryEx
                }
            }
        }
    }

    /**
     * Takes the same mutex, so it waits for an in-flight prompt to finish. A later ask still works
     * and starts a new process.
     */
    override fun close() {
        runBlocking {
            mutex.withLock {
                session?.let { closeSession(it) }
                session = null
            }
        }
    }

    /**
     * Must run under the mutex. A dead process is cleaned up before the new one is stored.
     */
    private suspend fun ensureSession(): Session {
        val existing = session
        if (existing != null && existing.process.isAlive) return existing
        existing?.let { closeSession(it) }
        return startSession().also { session = it }
    }

    private suspend fun startSession(): Session {
        // With the defaults this gives claude -p --verbose --output-format stream-json
        // --input-format stream-json --model claude-sonnet-4-6; the model comes last because it is
        // the value of the trailing --model flag.
        val command = listOf(executable) + baseArguments + listOf(model)
        info { "Starting persistent claude CLI process (model=$model)." }
        val process = withContext(Dispatchers.IO) {
            // stderr is merged into stdout, so any stderr text reaches readResponse as lines that
            // parseEvent must accept or reject.
            ProcessBuilder(command)
                .directory(workingDirectory.toFile())
                .redirectErrorStream(true)
                .start()
        }
        val writer = withContext(Dispatchers.IO) { process.outputWriter() }
        val reader = withContext(Dispatchers.IO) { process.inputReader() }
        return Session(process, writer, reader)
    }

    private suspend fun askOnSession(session: Session, prompt: String): String {
        if (!session.process.isAlive) {
            throw CommandExecutionException("Persistent claude CLI process terminated before prompt write.")
        }

        // Produces one JSON object, for example
        // {"type":"user","message":{"role":"user","content":[{"type":"text","text":"hi"}]}}, sent
        // as a single line.
        val request = mapper.writeValueAsString(
            mapOf(
                "type" to "user",
                "message" to mapOf(
                    "role" to "user",
                    "content" to listOf(mapOf("type" to "text", "text" to prompt))
                )
            )
        )

        info { "Sending prompt to persistent claude CLI (model=$model):\n$prompt" }
        writeLine(session.writer, request)

        return readResponse(session.reader)
    }

    private suspend fun writeLine(writer: BufferedWriter, value: String) {
        withContext(Dispatchers.IO) {
            writer.write(value)
            writer.newLine()
            // Without the flush the prompt could sit in the buffer, the child would never answer,
            // and the read would time out.
            writer.flush()
        }
    }

    private suspend fun readResponse(reader: BufferedReader): String {
        val assistantText = StringBuilder()

        return try {
            // The limit covers every line of the response together, not each readLine separately.
            withTimeout(timeoutMs) {
                var response: String? = null
                while (response == null) {
                    // readLine blocks and ignores cancellation, so it runs outside this coroutine:
                    // expiry or a cancelled caller ends the wait, and closeSession's destroy then
                    // ends the read.
                    val line = CoroutineScope(Dispatchers.IO).async { reader.readLine() }.await()
                        ?: throw CommandExecutionException("Persistent claude CLI closed stdout unexpectedly.")

                    // Blank lines are skipped, and event types other than the three below fall
                    // through the when and are ignored.
                    if (line.isBlank()) continue
                    val event = parseEvent(line)

                    when (event.get("type")?.asText()) {
                        "assistant" -> appendAssistantText(event, assistantText)
                        "result" -> response = resolveResult(event, assistantText)
                        "error" -> throw CommandExecutionException("Claude CLI error event: $event")
                    }
                }
                response
            }
        } catch (ex: TimeoutCancellationException) {
            // Converting the timeout into CommandExecutionException means ask does not retry a
            // timed-out prompt.
            throw CommandExecutionException("Persistent claude CLI timed out after ${timeoutMs}ms.")
        }
    }

    /**
     * Wrapping the parse failure keeps a malformed line out of the retry path as well.
     */
    private fun parseEvent(line: String): JsonNode {
        return try {
            mapper.readTree(line)
        } catch (ex: Exception) {
            throw CommandExecutionException("Could not parse Claude stream-json line: $line", ex)
        }
    }

    /**
     * Only non-blank text items are kept. Successive assistant events are joined with no
     * separator: "Hel" then "lo" gives "Hello".
     */
    private fun appendAssistantText(event: JsonNode, assistantText: StringBuilder) {
        val content = event.get("message")?.get("content") ?: return
        if (!content.isArray) return
        for (item in content) {
            if (item.get("type")?.asText() == "text") {
                val text = item.get("text")?.asText()
                if (!text.isNullOrBlank()) {
                    assistantText.append(text)
                }
            }
        }
    }

    /**
     * The checks run in order: is_error wins, then a non-blank result field, then the streamed
     * text. For example, result "" with streamed "ok" returns "ok", and both blank throws.
     */
    private fun resolveResult(event: JsonNode, assistantText: StringBuilder): String {
        val isError = event.get("is_error")?.asBoolean() ?: false
        val result = event.get("result")?.asText()
        if (isError) {
            throw CommandExecutionException("Claude CLI result event returned error: ${result ?: event}")
        }
        if (!result.isNullOrBlank()) return result
        val fromStream = assistantText.toString()
        if (fromStream.isBlank()) {
            throw CommandExecutionException("Claude CLI returned empty result for successful response.")
        }
        return fromStream
    }

    private suspend fun closeSession(session: Session) {
        // NonCancellable lets a cancelled caller still discard the process.
        withContext(NonCancellable + Dispatchers.IO) {
            // The process goes first: a read still waiting on its stdout holds the reader's lock
            // until the stream ends. Closing failures are ignored.
            session.process.destroy()
            // Checked right after destroy, without waiting, so a process that has not yet exited
            // is killed forcibly.
            if (session.process.isAlive) {
                session.process.destroyForcibly()
            }
            // The streams are closed after the process so the reader's lock is already free.
            runCatching { session.writer.close() }
            runCatching { session.reader.close() }
        }
    }

    private fun logPromptSuccess(prompt: String, startedAtNanos: Long, retried: Boolean) {
        val elapsedMs = elapsedMs(startedAtNanos)
        info {
            "Persistent claude prompt completed in ${elapsedMs}ms " +
                "(model=$model, retried=$retried, promptChars=${prompt.length})."
        }
    }

    private fun logPromptFailure(
        prompt: String,
        startedAtNanos: Long,
        retried: Boolean,
        error: Exception
    ) {
        val elapsedMs = elapsedMs(startedAtNanos)
        warn {
            "Persistent claude prompt failed in ${elapsedMs}ms " +
                "(model=$model, retried=$retried, promptChars=${prompt.length}, error=${error.message})."
        }
    }

    private fun elapsedMs(startedAtNanos: Long): Long {
        // Integer division truncates: 1_999_999 ns gives 1 ms.
        return (System.nanoTime() - startedAtNanos) / NANOS_PER_MILLISECOND
    }

    /**
     * Bundles a process with its stdin writer and stdout reader; closeSession ends all three
     * together.
     */
    private data class Session(
        val process: Process,
        val writer: BufferedWriter,
        val reader: BufferedReader
    )

    companion object {
        const val DEFAULT_MODEL = "claude-sonnet-4-6"
        /**
         * The limit for one whole response, checked once on the first try and once on the retry.
         */
        const val DEFAULT_TIMEOUT_MS = 120_000L
        const val DEFAULT_EXECUTABLE = "claude"
        val DEFAULT_BASE_ARGUMENTS = listOf(
            "-p",
            "--verbose",
            "--output-format", "stream-json",
            "--input-format", "stream-json",
            "--model"
        )
        val DEFAULT_WORKING_DIRECTORY: Path = Path.of("/tmp")

        const val NANOS_PER_MILLISECOND = 1_000_000L
    }
}
