package com.altatix.query.optimizer.model

/**
 * The captured plan as PostgreSQL printed it; its presence tells the interpreters a plan exists.
 */
data class PlanNode(
    val rawOutput: String,
)
