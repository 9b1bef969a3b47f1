/*
 * Result of analyzing one query: score, bottlenecks, suggestions, execution plan and an optional
 * schema.
 */
package com.altatix.query.optimizer.model

data class QueryAnalysis(
    val query: String,
    val isEfficient: Boolean,
    val efficiencyScore: Int,
    val summary: String,
    val bottlenecks: List<Bottleneck>,
    val suggestions: List<OptimizationSuggestion>,
    val executionPlan: ExecutionPlan,
    val schema: DatabaseSchema?,
)
