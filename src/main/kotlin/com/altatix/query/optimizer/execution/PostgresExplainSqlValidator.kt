/*
 * Checks whether a SQL string is accepted by PostgreSQL by asking it to EXPLAIN the statement. The
 * text is first cleaned of comments and parameter placeholders, then passed to a static check.
 * Only after that is it explained inside a transaction on the primary database, under a savepoint.
 */
package com.altatix.query.optimizer.execution

import com.altatix.database.runtime.DatabaseContext
import com.altatix.query.optimizer.api.SqlValidationStatus
import com.altatix.query.optimizer.api.SqlValidator
import java.sql.Connection
import kotlin.text.Regex
import kotlin.text.RegexOption
import org.jetbrains.exposed.sql.transactions.TransactionManager
import org.jetbrains.exposed.sql.transactions.transaction

internal class PostgresExplainSqlValidator(
    private val db: DatabaseContext
) : SqlValidator {
    override fun validate(sql: String): SqlValidationStatus {
        val sanitized = sanitizeForExplain(sql)
        // Input made only of comments, whitespace or a semicolon cleans to empty and is rejected
        // without touching the database.
        if (sanitized.isBlank()) {
            return SqlValidationStatus.INVALID
        }

        return try {
            PostgresQueryExecutionAnalyzer.validateQuery(sanitized)
            transaction(db.primary) {
                val conn = TransactionManager.current().connection.connection as Connection
                val savepoint = conn.setSavepoint(VALIDATION_SAVEPOINT)
                try {
                    conn.createStatement().use { statement ->
                        statement.executeQuery("EXPLAIN $sanitized").use { rs ->
                            while (rs.next()) {
                                // Drain the EXPLAIN output.
                            }
                        }
                    }
                } finally {
                    // Rolling back to the savepoint discards the statement's effects. After a
                    // failed EXPLAIN, it also returns the transaction to a usable state before the
                    // savepoint is released.
                    conn.rollback(savepoint)
                    conn.releaseSavepoint(savepoint)
                }
            }
            SqlValidationStatus.VALID
        } catch (e: Throwable) {
            SqlValidationStatus.INVALID
        }
    }

    private fun sanitizeForExplain(sql: String): String {
        // Drop SQL comments before handing the statement to EXPLAIN.
        var sanitized = BLOCK_COMMENT_REGEX.replace(sql, " ")
        sanitized = LINE_COMMENT_REGEX.replace(sanitized, " ")
        // Replace parameter placeholders: LIMIT ? -> LIMIT 1, OFFSET ? -> OFFSET 0, any other ? -> NULL.
        sanitized = LIMIT_PARAM_REGEX.replace(sanitized, "LIMIT 1")
        sanitized = OFFSET_PARAM_REGEX.replace(sanitized, "OFFSET 0")
        sanitized = PARAM_PLACEHOLDER_REGEX.replace(sanitized, "NULL")
        // For example, " SELECT 1 ; " becomes "SELECT 1".
        return sanitized.trim().removeSuffix(";").trim()
    }

    private companion object {
        private const val VALIDATION_SAVEPOINT = "sql_normalizer_validation"

        private val PARAM_PLACEHOLDER_REGEX = Regex("\\?")
        private val LIMIT_PARAM_REGEX = Regex("\\bLIMIT\\s+\\?", RegexOption.IGNORE_CASE)
        private val OFFSET_PARAM_REGEX = Regex("\\bOFFSET\\s+\\?", RegexOption.IGNORE_CASE)
        /**
         * DOT_MATCHES_ALL lets a comment span lines, and the lazy match stops at the first closing
         * marker.
         */
        private val BLOCK_COMMENT_REGEX = Regex("/\\*.*?\\*/", setOf(RegexOption.DOT_MATCHES_ALL))
        private val LINE_COMMENT_REGEX = Regex("--[^\\r\\n]*")
    }
}
