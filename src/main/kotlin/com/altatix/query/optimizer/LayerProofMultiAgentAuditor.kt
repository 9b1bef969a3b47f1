/*
 * Runs the optimizer with three local command-line agent interpreters and no API key, giving each
 * table an agent through one lazily built registry and writing one Markdown report per table. The
 * registry pairs a single TableAnalyzerRouting with one interpreter per analyzer, and both default
 * and per-table lookups go through it.
 */
package com.altatix.query.optimizer

import com.altatix.query.optimizer.api.QueryPlanInterpreter
import com.altatix.query.optimizer.interpreter.ClaudeAgent
import com.altatix.query.optimizer.interpreter.CodexAgent
import com.altatix.query.optimizer.interpreter.GeminiAgent
import com.altatix.query.optimizer.interpreter.LocalAgentQueryPlanInterpreter
import com.altatix.query.optimizer.model.TableReport
import com.altatix.query.optimizer.runner.AbstractQueryOptimizerRunner

object LayerProofMultiAgentAuditor : AbstractQueryOptimizerRunner() {
    @JvmStatic
    fun main(args: Array<String>) {
        run(args)
    }

    /**
     * The key is ignored; this returns the interpreter for the routing's default analyzer,
     * CLI_CLAUDE.
     */
    override fun createQueryPlanInterpreter(apiKey: String?): QueryPlanInterpreter = interpreterRegistry.getDefaultInterpreter()

    /**
     * A table keeps the same interpreter on every lookup, because the registry and its routing are
     * created only once.
     */
    override fun createTableQueryPlanInterpreterResolver(apiKey: String?): ((String) -> QueryPlanInterpreter) =
        { tableName -> interpreterRegistry.forTable(tableName) }

    override fun requiresApiKey(): Boolean = false

    /**
     * Each table gets its own file, so "sales.Order Items" becomes optimizer-of-order-items.md.
     */
    override fun buildReports(tables: List<TableReport>): List<ReportOutput> =
        tables.map { table ->
            ReportOutput(
                fileName = "core/module-query-optimizer/optimizer-of-${normalizeTableName(table.tableName)}.md",
                tables = listOf(table),
            )
        }

    override fun supportsStreamingReports(): Boolean = true

    private val interpreterRegistry: InterpreterRegistry by lazy {
        val routing = TableAnalyzerRouting()
        InterpreterRegistry(
            routing = routing,
            interpreters = mapOf(
                QueryAnalyzer.CLI_CLAUDE to LocalAgentQueryPlanInterpreter(ClaudeAgent()),
                QueryAnalyzer.CLI_CODEX to LocalAgentQueryPlanInterpreter(CodexAgent()),
                QueryAnalyzer.CLI_GEMINI to LocalAgentQueryPlanInterpreter(GeminiAgent()),
            ),
        )
    }

    /**
     * Keeps the text after the last dot and lowercases it, then turns each run of other characters
     * into one dash; a name with nothing left becomes unknown-table.
     */
    private fun normalizeTableName(tableName: String): String =
        tableName
            .substringAfterLast('.')
            .trim()
            .lowercase()
            .replace(Regex("[^a-z0-9_]+"), "-")
            .trim('-')
            .ifBlank { "unknown-table" }

    class InterpreterRegistry(
        private val routing: TableAnalyzerRouting,
        private val interpreters: Map<QueryAnalyzer, QueryPlanInterpreter>,
    ) {
        fun getDefaultInterpreter(): QueryPlanInterpreter = interpreters.getValue(routing.defaultAnalyzer)

        fun forTable(tableName: String): QueryPlanInterpreter {
            val analyzer = routing.resolve(tableName)
            return interpreters.getValue(analyzer)
        }
    }
}
