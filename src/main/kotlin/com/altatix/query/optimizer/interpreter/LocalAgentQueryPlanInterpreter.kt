/*
 * Builds one text prompt from a SQL query, its execution plan and an optional schema, sends it to
 * a LocalAgent, and turns the agent's free-text reply into a QueryAnalysis. interpret drives the
 * flow. buildFullPrompt puts the fixed instructions ahead of a section built from the schema,
 * query and plan. The reply is logged, then parseResponse cuts the JSON out with extractJson and
 * maps it through Jackson. Severity or suggestion-type strings that don't match fall back to INFO
 * and REWRITE_QUERY. If parsing throws, the result is an inefficient analysis with score 0 that
 * carries the raw reply.
 */
package com.altatix.query.optimizer.interpreter

import com.altatix.logging.logger
import com.altatix.query.optimizer.api.LocalAgent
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
import org.slf4j.Logger

class LocalAgentQueryPlanInterpreter(
  private val agent: LocalAgent,
) : QueryPlanInterpreter {

  /**
   * KotlinModule lets Jackson build Kotlin data classes through their constructors and use
   * parameter defaults for missing keys. With FAIL_ON_UNKNOWN_PROPERTIES off, extra keys the model
   * adds are ignored instead of failing the whole parse.
   */
  private val mapper = ObjectMapper().apply {
    registerModule(KotlinModule.Builder().build())
    configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
  }

  /**
   * The prompt is rebuilt on every call, so the only thing carried between analyses is the mapper.
   * Failures from agent.ask are not caught here.
   */
  override suspend fun interpret(
    query: String,
    executionPlan: ExecutionPlan,
    schema: DatabaseSchema?,
  ): QueryAnalysis {
    val prompt = buildFullPrompt(query, executionPlan, schema)
    val response = agent.ask(prompt)

    // The full unparsed reply is logged before parsing, so it is on record even when parsing falls
    // back below.
    logger.warn("Raw response from ClaudeAgent:\n$response")

    return parseResponse(query, executionPlan, schema, response)
  }

  /**
   * The instructions come first, then a separator, then the query's own content. The JSON shape
   * asked for in SYSTEM_PROMPT has to match what parseResponse reads.
   */
  private fun buildFullPrompt(query: String, plan: ExecutionPlan, schema: DatabaseSchema?): String = buildString {
    appendLine(SYSTEM_PROMPT)
    appendLine()
    appendLine("---")
    appendLine()
    append(buildUserPrompt(query, plan, schema))
  }

  private fun buildUserPrompt(query: String, plan: ExecutionPlan, schema: DatabaseSchema?): String = buildString {
    // When the schema is null or has no tables, the whole schema section is skipped and the prompt
    // section opens with the query.
    if (schema != null && schema.tables.isNotEmpty()) {
      appendLine("## Database Schema")
      schema.tables.forEach { table ->
        appendLine("### Table: ${table.schemaName}.${table.tableName} (est. ${table.estimatedRowCount} rows)")
        appendLine("Columns:")
        table.columns.forEach { col ->
          val nullable = if (col.isNullable) "nullable" else "NOT NULL"
          appendLine("  - ${col.name} (${col.dataType}, $nullable)")
        }
        if (table.indexes.isNotEmpty()) {
          appendLine("Indexes:")
          table.indexes.forEach { idx ->
            val qualifier = when {
              idx.isPrimary -> "PRIMARY"
              idx.isUnique -> "UNIQUE"
              else -> ""
            }
            appendLine("  - ${idx.name} ($qualifier ${idx.indexType}): [${idx.columns.joinToString(", ")}]")
          }
        }
        if (table.constraints.isNotEmpty()) {
          appendLine("Constraints:")
          table.constraints.forEach { con ->
            appendLine("  - ${con.name}: ${con.type} (${con.columns.joinToString(", ")})")
          }
        }
        appendLine()
      }
    }

    appendLine("## SQL Query")
    appendLine("```sql")
    appendLine(query)
    appendLine("```")
    appendLine()

    // The EXPLAIN text goes in only when a parsed plan tree exists, and only rawOutput is printed.
    // Each timing line is added only when its value is non-null.
    if (plan.planTree != null) {
      appendLine("## Execution Plan (EXPLAIN ANALYZE)")
      appendLine("```text")
      appendLine(plan.rawOutput)
      appendLine("```")
      if (plan.planningTime != null) appendLine("Planning Time: ${plan.planningTime} ms")
      if (plan.executionTime != null) appendLine("Execution Time: ${plan.executionTime} ms")
    } else {
      // With no plan tree, the model is told to work from the query and schema alone.
      appendLine("## Execution Plan")
      appendLine("EXPLAIN ANALYZE was not available. Analyze based on the query pattern and schema.")
    }
  }

  private fun parseResponse(
    query: String,
    executionPlan: ExecutionPlan,
    schema: DatabaseSchema?,
    responseText: String,
  ): QueryAnalysis {
    // This runs outside the try, but extractJson only searches the string. When it finds nothing
    // it returns the input unchanged, so a bad reply ends up as a Jackson error caught below.
    val jsonText = extractJson(responseText)
    return try {
      // Severity and type strings are normalised separately below, so a value the enums don't know
      // does not reject the whole reply.
      val llm = mapper.readValue(jsonText, CliLlmAnalysisResponse::class.java)
      QueryAnalysis(
        query = query,
        isEfficient = llm.efficient,
        efficiencyScore = llm.efficiencyScore,
        summary = llm.summary,
        bottlenecks = llm.bottlenecks.map { b ->
          Bottleneck(
            nodeType = b.nodeType,
            description = b.description,
            severity = parseSeverity(b.severity),
            timeMs = b.timeMs,
            suggestion = b.suggestion,
          )
        },
        suggestions = llm.suggestions.map { s ->
          OptimizationSuggestion(
            type = parseSuggestionType(s.type),
            severity = parseSeverity(s.severity),
            description = s.description,
            rationale = s.rationale,
            suggestedSql = s.suggestedSql,
            estimatedImpact = s.estimatedImpact,
          )
        },
        executionPlan = executionPlan,
        schema = schema,
      )
    } catch (e: Exception) {
      // The raw reply goes into the summary so the caller can see what the agent actually said.
      QueryAnalysis(
        query = query,
        isEfficient = false,
        efficiencyScore = 0,
        summary = "CLI response parsing failed: ${e.message}\n\nRaw response:\n$responseText",
        bottlenecks = emptyList(),
        suggestions = emptyList(),
        executionPlan = executionPlan,
        schema = schema,
      )
    }
  }

  /**
   * Extracts a JSON object from the CLI agent's text response.
   *
   * Handles common response formats:
   * 1. Raw JSON (ideal): `{ ... }`
   * 2. Markdown code block: `` ```json\n{ ... }\n``` ``
   * 3. Mixed text with embedded JSON object
   */
  internal fun extractJson(text: String): String {
    // Try to extract from markdown code block first
    val codeBlockMatch = CODE_BLOCK_REGEX.find(text)
    // A fenced block is preferred over a bare object. For a reply like "Here:
    // ```json\n{"a":1}\n```", group 1 is {"a":1}.
    if (codeBlockMatch != null) {
      return codeBlockMatch.groupValues[1].trim()
    }

    // Try to find a raw JSON object
    val jsonStart = text.indexOf('{')
    // This spans from the first '{' to the last '}', dropping prose on both sides. For 'Result
    // {"x":{}} done' it yields {"x":{}}.
    val jsonEnd = text.lastIndexOf('}')
    // The check turns away replies with no braces, or whose last '}' comes before the first '{'.
    if (jsonStart >= 0 && jsonEnd > jsonStart) {
      return text.substring(jsonStart, jsonEnd + 1)
    }

    // Return as-is and let Jackson produce a meaningful error
    return text
  }

  /**
   * uppercase lets "warning" map to WARNING. Any name that isn't a SeverityLevel constant becomes
   * INFO.
   */
  private fun parseSeverity(value: String): SeverityLevel = try {
    SeverityLevel.valueOf(value.uppercase())
  } catch (_: IllegalArgumentException) {
    SeverityLevel.INFO
  }

  /**
   * An unrecognised suggestion type becomes REWRITE_QUERY, so the suggestion is kept rather than
   * dropped.
   */
  private fun parseSuggestionType(value: String): SuggestionType = try {
    SuggestionType.valueOf(value.uppercase())
  } catch (_: IllegalArgumentException) {
    SuggestionType.REWRITE_QUERY
  }

  private companion object {
    private val logger: Logger = logger(LocalAgentQueryPlanInterpreter::class)

    /**
     * An optional json tag may follow the opening fence. The capture is lazy, so with several
     * fenced blocks only the first one is used.
     */
    val CODE_BLOCK_REGEX = Regex("```(?:json)?\\s*\\n?([\\s\\S]*?)\\s*\\n?```")

    /**
     * The field names and enum spellings here are what parseResponse and the parse helpers expect.
     * If names drift on either side, every reply falls through to the parse-failure result.
     */
    val SYSTEM_PROMPT = """You are a PostgreSQL query optimization expert. Analyze SQL queries and their EXPLAIN ANALYZE execution plans to identify performance bottlenecks and suggest concrete optimizations.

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
- Sequential Scan on tables with >10k rows where an index could be used: WARNING or CRITICAL
- Missing indexes on columns used in JOIN/WHERE clauses: CRITICAL
- Nested Loop joins on large tables without index support: CRITICAL
- Sort operations that spill to disk: WARNING
- Row estimate mismatches >10x between Plan Rows and Actual Rows: suggest VACUUM ANALYZE
- Always provide concrete CREATE INDEX DDL for index suggestions
- Consider partial indexes for queries with common WHERE predicates (e.g., deleted_at IS NULL)
- Evaluate whether composite indexes would benefit multi-column WHERE/JOIN conditions"""
  }
}
