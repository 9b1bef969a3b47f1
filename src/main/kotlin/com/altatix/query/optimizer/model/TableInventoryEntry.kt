package com.altatix.query.optimizer.model

/**
 * A table in the project's table inventory with full column metadata.
 * [packageName] is the package of the Kotlin object that defines the table.
 */
data class TableInventoryEntry(
    val tableName: String,
    val objectName: String,
    val packageName: String,
    val sourceFile: String? = null,
    val parentTable: String? = null,
    val columns: List<TableColumnMeta>,
) {
    /**
     * Convert to a [TableSchema] for use by modules that expect the standard schema model.
     * Column ordinals are assigned sequentially starting from 1. Unique columns produce a
     * [ConstraintInfo] entry with type "UNIQUE".
     */
    fun toTableSchema(schemaName: String = "public"): TableSchema {
        val uniqueColumns = columns.filter { it.isUnique }
        // Each unique column gets its own single-column UNIQUE constraint, named
        // table_column_unique: table "users" and column "email" give "users_email_unique".
        val constraints =
            uniqueColumns.map { col ->
                ConstraintInfo(
                    name = "${tableName}_${col.columnName}_unique",
                    type = "UNIQUE",
                    columns = listOf(col.columnName),
                    definition = null,
                )
            }
        // indexes is always empty and estimatedRowCount always 0 here, whatever the columns. Ordinals
        // follow list order, so the first column is 1.
        return TableSchema(
            tableName = tableName,
            schemaName = schemaName,
            columns =
                columns.mapIndexed { index, meta ->
                    meta.toColumnInfo(index + 1)
                },
            indexes = emptyList(),
            constraints = constraints,
            estimatedRowCount = 0L,
        )
    }
}
