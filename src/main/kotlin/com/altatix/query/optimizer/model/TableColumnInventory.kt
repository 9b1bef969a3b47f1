/*
 * Holds the table and column metadata found for one module, with a name index, conversions to
 * DatabaseSchema and ColumnInfo, and a text report. tablesByName is rebuilt on each access from
 * trimmed, lowercased names. Unlike the repository index, it keeps any schema prefix. When two
 * tables normalize to the same name, associateBy keeps the later one.
 */
package com.altatix.query.optimizer.model

data class TableColumnInventory(
    val modulePath: String,
    val tables: List<TableInventoryEntry>
) {
    val tablesByName: Map<String, TableInventoryEntry>
        get() = tables.associateBy { it.tableName.trim().lowercase() }

    /**
     * Every table gets the same schemaName.
     */
    fun toDatabaseSchema(schemaName: String = "public"): DatabaseSchema {
        return DatabaseSchema(tables.map { table -> table.toTableSchema(schemaName) })
    }

    /**
     * Null means the table is unknown, which callers can tell apart from a known table with no
     * columns (an empty list).
     */
    fun toColumnInfos(tableName: String): List<ColumnInfo>? {
        val table = tablesByName[tableName.trim().lowercase()] ?: return null
        // Positions are 1-based, so the first column gets 1.
        return table.columns.mapIndexed { index, meta -> meta.toColumnInfo(index + 1) }
    }

    override fun toString(): String {
        val header = "MODULE $modulePath"
        if (tables.isEmpty()) {
            return "$header\nTABLES:\n-- none"
        }

        val tablesBlock = tables
            .sortedBy { it.tableName }
            .joinToString("\n\n") { table ->
                buildString {
                    appendLine("TABLE ${table.tableName} (${table.objectName})")
                    appendLine("SOURCE: ${table.sourceFile ?: "-- unknown"}")
                    appendLine("PARENT: ${table.parentTable ?: "-- unknown"}")
                    appendLine("COLUMNS:")
                    table.columns.forEach { column ->
                        val modifiers = buildList {
                            // A non-null column with maxLength 50 prints " [NOT NULL,
                            // maxLength=50]".
                            if (!column.isNullable) add("NOT NULL")
                            if (column.hasDefault) add("DEFAULT")
                            if (column.isUnique) add("UNIQUE")
                            column.maxLength?.let { add("maxLength=$it") }
                        }
                        val suffix = if (modifiers.isEmpty()) "" else " [${modifiers.joinToString(", ")}]"
                        appendLine("  ${column.columnName} ${column.postgresType}$suffix")
                    }
                }.trimEnd()
            }

        return "MODULE $modulePath\nTABLES:\n$tablesBlock"
    }
}
