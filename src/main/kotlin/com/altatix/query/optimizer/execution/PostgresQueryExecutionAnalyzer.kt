/*
 * Runs a query under PostgreSQL EXPLAIN (ANALYZE, BUFFERS) on the primary database and turns the
 * text plan into an ExecutionPlan. analyze first passes the query through validateQuery, then
 * opens a transaction and sets a savepoint. It collects the plan rows into one string and hands it
 * to parseExplainOutput before rolling back to the savepoint. Any failure on that path, including
 * a rejected query or a parse error, is appended as a Markdown entry to each bug file and then
 * rethrown unchanged. The bug-file writers share one lock.
 */
package com.altatix.query.optimizer.execution

import com.altatix.database.runtime.DatabaseContext
import com.altatix.logging.Logging
import com.altatix.logging.info
import com.altatix.logging.warn
import com.altatix.query.optimizer.api.QueryExecutionAnalyzer
import com.altatix.query.optimizer.model.ExecutionPlan
import com.altatix.query.optimizer.model.PlanNode
import org.jetbrains.exposed.sql.transactions.TransactionManager
import org.jetbrains.exposed.sql.transactions.transaction
import java.io.PrintWriter
import java.io.StringWriter
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import java.sql.Connection
import java.time.Instant

/**
 * PostgreSQL query execution analyzer.
 *
 * Executes `EXPLAIN (ANALYZE, BUFFERS)` as text output and rolls back to a savepoint
 * afterwards so database changes are not kept.
 */
class PostgresQueryExecutionAnalyzer(private val db: DatabaseContext) : QueryExecutionAnalyzer, Logging {

    override fun analyze(query: String): ExecutionPlan {
        // Held outside the transaction block so the catch can still put the raw plan into the bug
        // entry when parsing fails after the output was read; it stays null if the failure comes
        // earlier.
        var explainOutput: String? = null
        return try {
            validateQuery(query)
            transaction(db.primary) {
                // Savepoints are JDBC operations, so the Exposed wrapper is unwrapped to its
                // underlying java.sql.Connection.
                val connection = TransactionManager.current().connection.connection as Connection
                val savepoint = connection.setSavepoint("explain_analyze")
                try {
                    info { "Running EXPLAIN ANALYZE SQL: $query" }
                    // Each result row holds one line of the text plan in column 1; lines are
                    // joined with newlines and the last one is trimmed, while use closes statement
                    // and result set even on failure.
                    val rawOutput = connection.createStatement().use { statement ->
                        statement.executeQuery("EXPLAIN (ANALYZE, BUFFERS) $query").use { rs ->
                            buildString {
                                while (rs.next()) {
                                    append(rs.getString(1))
                                    append('\n')
                                }
                            }.trimEnd()
                        }
                    }
                    explainOutput = rawOutput
                    info { "Output of EXPLAIN ANALYZE: $rawOutput" }
                    parseExplainOutput(query, rawOutput)
                } finally {
                    // Rollback must come before release, since a released savepoint can no longer
                    // be rolled back to; this runs whether parsing succeeded or threw.
                    connection.rollback(savepoint)
                    connection.releaseSavepoint(savepoint)
                }
            }
        } catch (throwable: Throwable) {
            // A failure to write the bug logs is only warned about, so it does not replace the
            // original exception rethrown below.
            runCatching {
                appendExceptionToBugFiles(query, throwable, explainOutput)
            }.onFailure { fileWriteError ->
                warn {
                    "Failed to write optimizer bug logs to ${OPTIMIZER_BUGS_FILES.joinToString()}: ${fileWriteError.message}"
                }
            }
            throw throwable
        }
    }

    companion object {
        /**
         * Both timing patterns are case-insensitive and multiline, matching a whole line such as
         * "Execution Time: 12.5 ms"; the fraction is optional, so "12 ms" also matches.
         */
        private val PLANNING_TIME_REGEX =
            Regex("(?im)^\\s*Planning Time:\\s*([0-9]+(?:\\.[0-9]+)?)\\s*ms\\s*$")
        private val EXECUTION_TIME_REGEX =
            Regex("(?im)^\\s*Execution Time:\\s*([0-9]+(?:\\.[0-9]+)?)\\s*ms\\s*$")
        /**
         * Takes the first "cost=start..total" pair in the text, which in PostgreSQL text output
         * belongs to the top plan node; group 2 is the total estimate.
         */
        private val TOTAL_COST_REGEX =
            Regex("cost=([0-9]+(?:\\.[0-9]+)?)\\.\\.([0-9]+(?:\\.[0-9]+)?)")

        private val ROOT_OPTIMIZER_BUGS_FILE: Path = Paths.get("optimizer-bugs.md")
        private val MODULE_OPTIMIZER_BUGS_FILE: Path =
            Paths.get("core/module-query-optimizer/optimizer-bugs.md")
        private val OPTIMIZER_BUGS_FILES: List<Path> = listOf(
            ROOT_OPTIMIZER_BUGS_FILE,
            MODULE_OPTIMIZER_BUGS_FILE,
        )
        private const val OPTIMIZER_BUGS_HEADER = "# Optimizer Bugs\n\n"
        /**
         * One lock object guards writes to every bug file path, serializing appends from
         * concurrent calls in this process.
         */
        private val BUG_FILE_WRITE_LOCK = Any()

        private val BLOCKED_PREFIXES = listOf(
            "DROP", "TRUNCATE", "ALTER", "CREATE", "GRANT", "REVOKE"
        )

        internal fun appendExceptionToBugFiles(
            query: String,
            throwable: Throwable,
            explainOutput: String? = null,
            filePaths: List<Path> = OPTIMIZER_BUGS_FILES,
            capturedAt: Instant = Instant.now(),
        ) {
            // Duplicate paths are dropped so an entry isn't written twice; each file is tried on
            // its own, and a failure is recorded as "path (Type: message)" instead of stopping the
            // loop.
            val fileWriteErrors = filePaths.distinct().mapNotNull { filePath ->
                runCatching {
                    appendExceptionToBugFile(
                        query = query,
                        throwable = throwable,
                        explainOutput = explainOutput,
                        filePath = filePath,
                        capturedAt = capturedAt
                    )
                }.exceptionOrNull()?.let { error ->
                    "${filePath} (${error::class.simpleName}: ${error.message})"
                }
            }

            // Only after every file has been tried are the collected failures raised together as
            // one IllegalStateException.
            if (fileWriteErrors.isNotEmpty()) {
                throw IllegalStateException(
                    "Failed to write optimizer bug logs for: ${fileWriteErrors.joinToString()}"
                )
            }
        }

        internal fun appendExceptionToBugFile(
            query: String,
            throwable: Throwable,
            explainOutput: String? = null,
            filePath: Path = ROOT_OPTIMIZER_BUGS_FILE,
            capturedAt: Instant = Instant.now(),
        ) {
            // The stack trace and entry text are built before taking the lock, so the locked
            // section only does file I/O.
            val stackTrace = StringWriter().also { writer ->
                throwable.printStackTrace(PrintWriter(writer))
            }.toString().trimEnd()

            val entry = buildString {
                appendLine("## $capturedAt")
                appendLine()
                appendLine("### Query")
                appendLine("```sql")
                appendLine(query)
                appendLine("```")
                appendLine()
                appendLine("### Exception")
                appendLine("${throwable::class.qualifiedName}: ${throwable.message ?: "(no message)"}")
                appendLine()
                appendLine("### Raw EXPLAIN ANALYZE Output")
                appendLine("```text")
                // A null or blank output, as when validation failed before any plan was read, is
                // written as "(not available)".
                appendLine(explainOutput?.takeIf { it.isNotBlank() } ?: "(not available)")
                appendLine("```")
                appendLine()
                appendLine("```text")
                appendLine(stackTrace)
                appendLine("```")
                appendLine()
            }

            synchronized(BUG_FILE_WRITE_LOCK) {
                filePath.parent?.let { parent -> Files.createDirectories(parent) }
                // The header is written only when the file is absent; the check and both writes
                // sit under the lock so two callers in this process can't both add it.
                if (Files.notExists(filePath)) {
                    Files.writeString(
                        filePath,
                        OPTIMIZER_BUGS_HEADER,
                        StandardOpenOption.CREATE,
                        StandardOpenOption.WRITE,
                    )
                }
                Files.writeString(
                    filePath,
                    entry,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE,
                    StandardOpenOption.APPEND,
                )
            }
        }

        internal fun validateQuery(query: String) {
            // Leading whitespace is dropped and case folded, so "  drop table t" becomes "DROP
            // TABLE T" and fails the DROP check with the IllegalArgumentException that require
            // throws.
            val normalized = query.trimStart().uppercase()
            BLOCKED_PREFIXES.forEach { prefix ->
                require(!normalized.startsWith(prefix)) {
                    "DDL/DCL statements are not supported for EXPLAIN ANALYZE: $prefix"
                }
            }
        }

        internal fun parseExplainOutput(query: String, explainOutput: String): ExecutionPlan {
            val normalizedOutput = explainOutput.trimEnd()
            val planningTime = PLANNING_TIME_REGEX.find(normalizedOutput)?.groupValues?.getOrNull(1)?.toDoubleOrNull()
            val executionTime = EXECUTION_TIME_REGEX.find(normalizedOutput)?.groupValues?.getOrNull(1)?.toDoubleOrNull()
            // Example: a root line "Seq Scan on t  (cost=0.00..35.50 rows=2550 width=4)" yields
            // totalCost 35.5; any value whose pattern is absent stays null.
            val totalCost = TOTAL_COST_REGEX.find(normalizedOutput)?.groupValues?.getOrNull(2)?.toDoubleOrNull()

            // Blank output yields no plan tree; otherwise the whole text goes to a single
            // PlanNode.
            val rootNode = normalizedOutput.takeIf { it.isNotBlank() }?.let { PlanNode(it) }

            return ExecutionPlan(
                query = query,
                rawOutput = normalizedOutput,
                planTree = rootNode,
                planningTime = planningTime,
                executionTime = executionTime,
                totalCost = totalCost,
            )
        }
    }
}
