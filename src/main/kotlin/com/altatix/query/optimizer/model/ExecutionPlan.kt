/*
 * Pairs a query with its raw plan text, plus an optionally parsed tree, timings and cost.
 */
package com.altatix.query.optimizer.model

data class ExecutionPlan(
    val query: String,
    val rawOutput: String,
    val planTree: PlanNode?,
    val planningTime: Double?,
    val executionTime: Double?,
    val totalCost: Double?
)
