/*
 * Gives each table key one analyzer, picked on its first request and cached in this routing
 * instance; by default the pick cycles through a pool shared by all routings.
 */
package com.altatix.query.optimizer

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

data class TableAnalyzerRouting(
    val defaultAnalyzer: QueryAnalyzer = QueryAnalyzer.CLI_CLAUDE,
    // Cycles through the pool with a counter shared by all routings.
    private val analyzerSelector: () -> QueryAnalyzer = {
        QueryAnalyzer.ROUND_ROBIN_POOL[roundRobinCounter.getAndIncrement() % QueryAnalyzer.ROUND_ROBIN_POOL.size]
    },
) {
    private val analyzers = ConcurrentHashMap<String, QueryAnalyzer>()

    fun resolve(tableName: String): QueryAnalyzer {
        val key = normalizeTableKey(tableName)
        // computeIfAbsent runs the selector once per new key, so with a fresh counter the first
        // three tables get CODEX, CLAUDE and GEMINI, and the fourth gets CODEX.
        return analyzers.computeIfAbsent(key) { analyzerSelector() }
    }

    companion object {
        private val roundRobinCounter = AtomicInteger(0)
    }
}
