/*
 * Describes one index by name, columns, uniqueness and primary flags, type and definition text.
 */
package com.altatix.query.optimizer.model

data class IndexInfo(
    val name: String,
    val columns: List<String>,
    val isUnique: Boolean,
    val isPrimary: Boolean,
    val indexType: String,
    val definition: String
)
