/*
 * Holds one table object's name, its SQL table name and its property-to-column map.
 */
package com.altatix.query.optimizer.execution

data class ExposedTableDefinition(
    val objectName: String,
    val tableName: String,
    val columns: Map<String, String>
)
