/*
 * Pairs a table's name with the list of method reports for it.
 */
package com.altatix.query.optimizer.model

data class TableReport(
    val tableName: String,
    val methods: List<MethodReport>,
)
