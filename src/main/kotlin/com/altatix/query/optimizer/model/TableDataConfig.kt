package com.altatix.query.optimizer.model

/**
 * Configuration for generating test data for a table.
 *
 * @param tableName Target table name
 * @param rowCount Number of rows to generate
 * @param schemaName Database schema (default "public")
 * @param columnStrategies Per-column value strategy overrides
 */
data class TableDataConfig(
    val tableName: String,
    val rowCount: Int = 10_000,
    val schemaName: String = "public",
    val columnStrategies: Map<String, ValueStrategy> = emptyMap(),
)
