/*
 * Turns a SQL query, its execution plan and an optional schema into a QueryAnalysis by asking a
 * chat model for a JSON verdict. interpret builds a markdown user prompt, sends it after the fixed
 * system prompt, then hands the reply text to parseResponse. parseResponse uses extractJson to
 * isolate the JSON, binds it with the shared Jackson mapper and maps it into domain types.
 * Severity and suggestion-type strings become enums, with a fallback for unknown values. A parse
 * failure becomes a zero-score analysis rather than an exception, but errors from the chat call
 * itself reach the caller.
 */
package com.altatix.query.optimizer.interpreter

import com.altatix.query.optimizer.api.QueryPlanInterpreter
import com.altatix.query.optimizer.model.Bottleneck
import com.altatix.query.optimizer.model.DatabaseSchema
import com.altatix.query.optimizer.model.ExecutionPlan
import com.altatix.query.optimizer.model.OptimizationSuggestion
import com.altatix.query.optimizer.model.QueryAnalysis
import com.altatix.query.optimizer.model.SeverityLevel
import com.altatix.query.optimizer.model.SuggestionType
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.ChatModel

/**
 * Default [QueryPlanInterpreter] implementation using a LangChain4j [ChatModel].
 *
 * Builds a prompt with the schema context and execution plan, sends it to the LLM,
 * and parses the structured JSON response into a [QueryAnalysis].
 */
public class LlmQueryPlanInterpreter(
    private val chatModel: ChatModel,
) : QueryPlanInterpreter {
    /**
     * Built once and reused for every reply. The Kotlin module lets Jackson bind through Kotlin
     * constructors, and ignoring unknown properties keeps extra keys from the model from failing
     * the parse.
     */
    private val mapper =
        ObjectMapper().apply {
            registerModule(KotlinModule.Builder().build())
            configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        }

    override suspend fun interpret(
        query: String,
        executionPlan: ExecutionPlan,
        schema: DatabaseSchema?,
    ): QueryAnalysis {
        val userPrompt = buildUserPrompt(query, executionPlan, schema)
        // The system message goes first, so the output contract in SYSTEM_PROMPT frames the user
        // prompt; only the reply's text is read.
        val response = chatModel.chat(SystemMessage(SYSTEM_PROMPT), UserMessage(userPrompt))
        return parseResponse(query, executionPlan, schema, response.aiMessage().text())
    }

    private fun buildUserPrompt(
        query: String,
        plan: ExecutionPlan,
        schema: DatabaseSchema?,
    ): String =
        buildString {
            // A null schema or an empty table list drops the whole schema section, and the prompt
            // then starts at the SQL Query heading.
            if (schema != null && schema.tables.isNotEmpty()) {
                appendLine("## Database Schema")
                for (table in schema.tables) {
                    // For schema "public", table "orders" and estimatedRowCount 50000, this writes
                    // "### Table: public.orders (est. 50000 rows)".
                    appendLine("### Table: ${table.schemaName}.${table.tableName} (est. ${table.estimatedRowCount} rows)")
                    appendLine("Columns:")
                    for (col in table.columns) {
                        val nullable = if (col.isNullable) "nullable" else "NOT NULL"
                        appendLine("  - ${col.name} (${col.dataType}, $nullable)")
                    }
                    if (table.indexes.isNotEmpty()) {
                        appendLine("Indexes:")
                        for (idx in table.indexes) {
                            // Primary is tested before unique, so an index that is both prints
                            // PRIMARY. One that is neither gets an empty label, and its line reads
                            // like "  - idx_a ( btree): [a]".
                            val unique =
                                when {
                                    idx.isPrimary -> "PRIMARY"
                                    idx.isUnique -> "UNIQUE"
                                    else -> ""
                                }
                            appendLine("  - ${idx.name} ($unique ${idx.indexType}): [${idx.columns.joinToString(", ")}]")
                        }
                    }
                    if (table.constraints.isNotEmpty()) {
                        appendLine("Constraints:")
                        for (con in table.constraints) {
                            appendLine("  - ${con.name}: ${con.type} (${con.columns.joinToString(", ")})")
                        }
                    }
                    // A blank line after each table keeps table blocks apart in the prompt.
                    appendLine()
                }
            }

            appendLine("## SQL Query")
            // Fencing the query marks exactly where the SQL begins and ends for the model.
            appendLine("```sql")
            appendLine(query)
            appendLine("```")
            appendLine()

            // A non-null planTree only decides which branch runs; what reaches the prompt is
            // rawOutput, not the tree.
            if (plan.planTree != null) {
                appendLine("## Execution Plan (EXPLAIN ANALYZE)")
                appendLine("```text")
                appendLine(plan.rawOutput)
                appendLine("```")
                // Each timing line is written only when its value is non-null.
                plan.planningTime?.let { appendLine("Planning Time: $it ms") }
                plan.executionTime?.let { appendLine("Execution Time: $it ms") }
            } else {
                appendLine("## Execution Plan")
                // This branch matches the system prompt's note that the plan may be absent.
                appendLine("EXPLAIN ANALYZE was not available. Analyze based on the query pattern and schema.")
            }
        }

    private fun parseResponse(
        query: String,
        executionPlan: ExecutionPlan,
        schema: DatabaseSchema?,
        responseText: String,
    ): QueryAnalysis {
        // This runs outside the try, and it always returns a string, falling back to the full
        // text.
        val json = extractJson(responseText)
        return try {
            // Malformed JSON or a type mismatch throws here, and the catch below turns it into the
            // fallback analysis.
            val parsed = mapper.readValue(json, LlmAnalysisResponse::class.java)
            QueryAnalysis(
                query = query,
                isEfficient = parsed.efficient,
                efficiencyScore = parsed.efficiencyScore,
                summary = parsed.summary,
                bottlenecks =
                    parsed.bottlenecks.map {
                        Bottleneck(
                            nodeType = it.nodeType,
                            description = it.description,
                            severity = parseSeverity(it.severity),
                            timeMs = it.timeMs,
                            suggestion = it.suggestion,
                        )
                    },
                suggestions =
                    parsed.suggestions.map {
                        OptimizationSuggestion(
                            type = parseSuggestionType(it.type),
                            severity = parseSeverity(it.severity),
                            description = it.description,
                            rationale = it.rationale,
                            suggestedSql = it.suggestedSql,
                            estimatedImpact = it.estimatedImpact,
                        )
                    },
                executionPlan = executionPlan,
                schema = schema,
            )
        } catch (e: Exception) {
            // Marks the query inefficient with score 0 and no findings. The summary carries the
            // exception message and the raw reply so the caller can still see what the model said.
            QueryAnalysis(
                query = query,
                isEfficient = false,
                efficiencyScore = 0,
                summary = "LLM response parsing failed: ${e.message}\n\nRaw response:\n$responseText",
                bottlenecks = emptyList(),
                suggestions = emptyList(),
                executionPlan = executionPlan,
                schema = schema,
            )
        }
    }

    /**
     * Extracts the JSON object from LLM response, handling markdown code blocks
     * and surrounding text.
     */
    internal fun extractJson(text: String): String {
        // Try to extract from markdown code block
        val codeBlockMatch = CODE_BLOCK_REGEX.find(text)
        // A fenced block wins even when braces also appear outside it, and only its inner content
        // (group 1) is returned.
        if (codeBlockMatch != null) {
            return codeBlockMatch.groupValues[1].trim()
        }

        // Try to find raw JSON object
        val start = text.indexOf('{')
        // Taking the first '{' and the last '}' spans the outermost object, nested ones included.
        // For example, "Here: {\"a\":{\"b\":1}} done" yields {"a":{"b":1}}.
        val end = text.lastIndexOf('}')
        return if (start >= 0 && end > start) {
            text.substring(start, end + 1)
        } else {
            // With no brace pair, the text comes back unchanged, and readValue then fails into the
            // fallback.
            text
        }
    }

    /**
     * uppercase() does not depend on the locale, so "info" maps to INFO. Any string with no
     * matching constant also becomes INFO.
     */
    private fun parseSeverity(value: String): SeverityLevel =
        try {
            SeverityLevel.valueOf(value.uppercase())
        } catch (_: IllegalArgumentException) {
            SeverityLevel.INFO
        }

    /**
     * Unrecognized or differently spelled types fall back to REWRITE_QUERY rather than failing the
     * whole parse.
     */
    private fun parseSuggestionType(value: String): SuggestionType =
        try {
            SuggestionType.valueOf(value.uppercase())
        } catch (_: IllegalArgumentException) {
            SuggestionType.REWRITE_QUERY
        }

    private companion object {
        /**
         * The optional "json" tag and the whitespace around the content are skipped. The lazy
         * group stops at the first closing fence, so only the first fenced block is taken.
         */
        val CODE_BLOCK_REGEX = Regex("```(?:json)?\\s*\\n?([\\s\\S]*?)\\s*\\n?```")

        /**
         * The JSON keys listed here must match the property names of the response classes for
         * Jackson to bind them; for example, nodeType and timeMs match LlmBottleneckResponse.
         * trimIndent strips the shared leading indentation before sending.
         */
        val SYSTEM_PROMPT =
            """
            You are a PostgreSQL query optimization expert. Analyze SQL queries and their EXPLAIN ANALYZE execution plans to identify performance bottlenecks and suggest concrete optimizations.

            You will receive:
            1. The SQL query being analyzed
            2. The EXPLAIN ANALYZE output (text format) — may be absent if execution failed
            3. Database schema context (table structures, indexes, constraints)

            Analyze the execution plan and respond ONLY with a valid JSON object (no markdown, no explanation outside JSON):

            {
              "efficient": <boolean>,
              "efficiencyScore": <integer 0-100>,
              "summary": "<1-3 sentence analysis>",
              "bottlenecks": [
                {
                  "nodeType": "<plan node type: Seq Scan, Hash Join, Sort, etc.>",
                  "description": "<what makes this a bottleneck>",
                  "severity": "INFO | WARNING | CRITICAL",
                  "timeMs": <milliseconds or null>,
                  "suggestion": "<specific fix>"
                }
              ],
              "suggestions": [
                {
                  "type": "ADD_INDEX | MODIFY_INDEX | DROP_INDEX | REWRITE_QUERY | ADD_STATISTICS | PARTITION_TABLE | CONFIGURATION_CHANGE | VACUUM_ANALYZE",
                  "severity": "INFO | WARNING | CRITICAL",
                  "description": "<what to do>",
                  "rationale": "<why it helps>",
                  "suggestedSql": "<DDL or rewritten query>",
                  "estimatedImpact": "<expected improvement>"
                }
              ]
            }

            Analysis guidelines:
            - Sequential Scan on tables >10k rows AND filter selectivity <20% → WARNING or CRITICAL
            - Prefer Index Scan or Bitmap Index Scan
            - Missing indexes on columns used in JOIN/WHERE clauses: CRITICAL
            - Consider composite indexes for multi-column filters
            - Consider partial indexes for queries with common WHERE predicates (e.g., deleted_at IS NULL)
            - Nested Loop joins on large tables without index support: CRITICAL
            - Prefer Hash Join or Merge Join
            - Sort operations that spill to disk: WARNING
            - Row estimate mismatches >10x between Plan Rows and Actual Rows: suggest VACUUM ANALYZE
            - Always provide concrete CREATE INDEX DDL for index suggestions
            - Evaluate whether composite indexes would benefit multi-column WHERE/JOIN conditions
            - Suggest `work_mem` tuning or indexing
            """.trimIndent()
    }
}
