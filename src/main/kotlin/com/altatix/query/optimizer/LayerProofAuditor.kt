/*
 * Runs the query optimizer with one interpreter, chosen by the MODE environment variable.
 * API_CLAUDE builds a langchain4j Anthropic chat model and needs an API key, while each CLI_ mode
 * wraps a local agent in LocalAgentQueryPlanInterpreter. createQueryPlanInterpreter and
 * requiresApiKey both re-read MODE through resolveInterpreterMode, so an unset or unknown value
 * fails with IllegalArgumentException. Reports are streamed as one markdown file per table.
 */
package com.altatix.query.optimizer

import com.altatix.query.optimizer.api.QueryPlanInterpreter
import com.altatix.query.optimizer.interpreter.ClaudeAgent
import com.altatix.query.optimizer.interpreter.CodexAgent
import com.altatix.query.optimizer.interpreter.GeminiAgent
import com.altatix.query.optimizer.interpreter.LlmQueryPlanInterpreter
import com.altatix.query.optimizer.interpreter.LocalAgentQueryPlanInterpreter
import com.altatix.query.optimizer.model.TableReport
import com.altatix.query.optimizer.runner.AbstractQueryOptimizerRunner
import dev.langchain4j.model.anthropic.AnthropicChatModel
import dev.langchain4j.model.anthropic.AnthropicChatModelName
import dev.langchain4j.model.chat.ChatModel
import java.time.Duration

object LayerProofAuditor : AbstractQueryOptimizerRunner() {
    private const val CLAUDE_API_KEY_ENV = "CLAUDE_API_KEY"
    private const val MODE_ENV = "MODE"
    private const val CLAUDE_BASE_URL_ENV = "CLAUDE_BASE_URL"

    @JvmStatic
    fun main(args: Array<String>) {
        run(args)
    }

    /**
     * The apiKey argument is only checked in API_CLAUDE mode, and the CLI modes ignore it even
     * when it is present.
     */
    override fun createQueryPlanInterpreter(apiKey: String?): QueryPlanInterpreter {
        return when (resolveInterpreterMode()) {
            Mode.API_CLAUDE -> {
                val resolvedApiKey =
                    requireNotNull(apiKey) {
                        "Missing required environment variable: $CLAUDE_API_KEY_ENV"
                    }
                LlmQueryPlanInterpreter(createChatModel(resolvedApiKey))
            }

            Mode.CLI_CLAUDE -> LocalAgentQueryPlanInterpreter(ClaudeAgent())
            Mode.CLI_CODEX -> LocalAgentQueryPlanInterpreter(CodexAgent())
            Mode.CLI_GEMINI -> LocalAgentQueryPlanInterpreter(GeminiAgent())
        }
    }

    /**
     * Reads MODE again, so it throws the same errors as createQueryPlanInterpreter when MODE is
     * unset, blank or invalid.
     */
    override fun requiresApiKey(): Boolean = resolveInterpreterMode() == Mode.API_CLAUDE

    /**
     * Each table gets its own file, so a table named sales.Order Items becomes
     * optimizer-of-order-items.md. Two tables that normalize to the same name get the same file
     * name.
     */
    override fun buildReports(tables: List<TableReport>): List<ReportOutput> =
        tables.map { table ->
            ReportOutput(
                fileName = "core/module-query-optimizer/optimizer-of-${normalizeTableName(table.tableName)}.md",
                tables = listOf(table),
            )
        }

    override fun supportsStreamingReports(): Boolean = true

    private fun createChatModel(apiKey: String): ChatModel =
        AnthropicChatModel
            .builder()
            .apiKey(apiKey)
            .apply { System.getenv(CLAUDE_BASE_URL_ENV)?.takeIf(String::isNotBlank)?.let(::baseUrl) }
            .modelName(AnthropicChatModelName.CLAUDE_SONNET_4_6)
            .timeout(Duration.ofMinutes(2))
            .logRequests(true)
            .logResponses(true)
            .build()

    private enum class Mode {
        API_CLAUDE,
        CLI_CLAUDE,
        CLI_GEMINI,
        CLI_CODEX,
        ;

        companion object {
            fun from(
                value: String,
                envName: String,
            ): Mode =
                try {
                    // Matching ignores case, so a MODE of cli_codex selects CLI_CODEX.
                    Mode.valueOf(value.uppercase())
                } catch (_: IllegalArgumentException) {
                    throw IllegalArgumentException(
                        "Invalid value for $envName: '$value'. Supported values: ${entries.joinToString { it.name }}.",
                    )
                }
        }
    }

    private fun resolveInterpreterMode(): Mode {
        // A blank value is treated the same as an unset variable.
        val modeValue =
            System
                .getenv(MODE_ENV)
                ?.takeIf(String::isNotBlank)
                ?: throw IllegalArgumentException(
                    "Missing required environment variable: $MODE_ENV. " +
                        "Supported values: ${Mode.entries.joinToString { it.name }}.",
                )
        return Mode.from(modeValue, MODE_ENV)
    }

    /**
     * Keeps only the text after the last dot. A name with no allowed characters, such as "db.#$",
     * becomes "-", is trimmed to empty and falls back to unknown-table.
     */
    private fun normalizeTableName(tableName: String): String =
        tableName
            .substringAfterLast('.')
            .trim()
            .lowercase()
            .replace(Regex("[^a-z0-9_]+"), "-")
            .trim('-')
            .ifBlank { "unknown-table" }
}
