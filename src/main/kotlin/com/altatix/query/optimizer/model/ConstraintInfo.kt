/*
 * Describes one named constraint: its type, column names, and optional definition text.
 */
package com.altatix.query.optimizer.model

public data class ConstraintInfo(
    val name: String,
    val type: String,
    val columns: List<String>,
    val definition: String?
)
