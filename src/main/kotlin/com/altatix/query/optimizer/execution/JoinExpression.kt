package com.altatix.query.optimizer.execution

/**
 * Internal, so only this module can build one.
 */
internal data class JoinExpression(
    val joinType: String,
    val tableRef: String,
    val onColumn: String,
    val otherColumn: String,
    val additionalConstraint: String?
)
