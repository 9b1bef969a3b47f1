package com.altatix.query.optimizer.execution

/**
 * Private to this file, so only code here can build one.
 */
private data class JoinExpression(
    val joinType: String,
    val tableRef: String,
    val onColumn: String,
    val otherColumn: String,
    val additionalConstraint: String?
)
