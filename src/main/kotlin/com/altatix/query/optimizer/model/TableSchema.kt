package com.altatix.query.optimizer.model

/**
 * Complete schema information for a table.
 *
 * @property tableName The name of the table.
 * @property schemaName The database schema containing the table.
 * @property columns List of all columns in the table.
 * @property indexes List of indexes defined on the table.
 * @property constraints List of constraints on the table.
 * @property estimatedRowCount Approximate number of rows.
 */
data class TableSchema(
    val tableName: String,
    val schemaName: String,
    val columns: List<ColumnInfo>,
    val indexes: List<IndexInfo>,
    val constraints: List<ConstraintInfo>,
    val estimatedRowCount: Long,
)
