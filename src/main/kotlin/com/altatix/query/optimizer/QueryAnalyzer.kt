/*
 * Lists the three agent analyzers and the order that round-robin assignment follows.
 */
package com.altatix.query.optimizer

enum class QueryAnalyzer {
    CLI_CODEX,
    CLI_CLAUDE,
    CLI_GEMINI,
    ;

    companion object {
        val ROUND_ROBIN_POOL: Array<QueryAnalyzer> = arrayOf(CLI_CODEX, CLI_CLAUDE, CLI_GEMINI)
    }
}
