/*
 * Wraps a list of table schemas with lookups that ignore case and surrounding whitespace, and
 * renders the tables as DDL-like text. Both lookup maps are rebuilt from tables on every access,
 * so each lookup is a full pass over the list. toString sorts tables by schema and then table
 * name, and formats each one with describeTable.
 */
package com.altatix.query.optimizer.model

public data class DatabaseSchema(
    val tables: List<TableSchema>
) {
    /**
     * The keys are normalized "schema.table" strings; if two tables share a key, associateBy keeps
     * the later one.
     */
    public val tablesByQualifiedName: Map<String, TableSchema>
        get() = tables.associateBy { table -> tableKey(table.schemaName, table.tableName) }

    public val tablesByName: Map<String, List<TableSchema>>
        get() = tables.groupBy { table -> normalizeIdentifier(table.tableName) }

    public fun table(
        schemaName: String,
        tableName: String
    ): TableSchema? {
        return tablesByQualifiedName[tableKey(schemaName, tableName)]
    }

    /**
     * Any qualifier is dropped before normalizing, so "sales.Orders " becomes "Orders " and then
     * "orders", which matches tables in every schema.
     */
    public fun tables(tableName: String): List<TableSchema> {
        return tablesByName[normalizeIdentifier(tableName.unqualifiedTableName())].orEmpty()
    }

    public override fun toString(): String {
        if (tables.isEmpty()) {
            return "-- No tables found"
        }

        return tables
            .sortedWith(
                compareBy(
                    TableSchema::schemaName,
                    TableSchema::tableName
                )
            )
            .joinToString(separator = "\n\n") { table ->
                describeTable(table)
            }
    }

    private fun tableKey(
        schemaName: String,
        tableName: String
    ): String {
        return "${normalizeIdentifier(schemaName)}.${normalizeIdentifier(tableName)}"
    }

    private fun normalizeIdentifier(value: String): String {
        return value.trim().lowercase()
    }

    /**
     * Returns the whole string when it has no dot.
     */
    private fun String.unqualifiedTableName(): String {
        return substringAfterLast('.')
    }

    private fun describeTable(table: TableSchema): String {
        val builder = StringBuilder()

        builder
            .appendLine("TABLE ${table.schemaName}.${table.tableName} -- est. ${table.estimatedRowCount} rows")
            .appendLine("(")

        // Columns print in ordinalPosition order, whatever their order in the list.
        val orderedColumns = table.columns.sortedWith(compareBy(ColumnInfo::ordinalPosition))
        orderedColumns.forEachIndexed { index, column ->
            builder.append("  ${column.name} ${column.dataType}")
            if (!column.isNullable) {
                builder.append(" NOT NULL")
            }
            column.defaultValue?.let { defaultValue ->
                builder.append(" DEFAULT $defaultValue")
            }
            // Puts a comma after every column except the last.
            if (index < orderedColumns.lastIndex) {
                builder.append(",")
            }
            builder.appendLine()
        }

        builder
            .appendLine(")")
            .appendLine("INDEXES:")

        if (table.indexes.isEmpty()) {
            // Uses append rather than appendLine because trimEnd strips trailing newlines anyway.
            builder.append("-- none")
        } else {
            table.indexes
                .sortedWith(compareBy(IndexInfo::name))
                .forEach { index ->
                    val qualifiers = buildList {
                        if (index.isPrimary) add("PRIMARY")
                        if (index.isUnique) add("UNIQUE")
                    }
                    // Adds a trailing space only when there are qualifiers, so a primary unique
                    // index prints "PRIMARY UNIQUE " before its type, and a plain index prints
                    // nothing there.
                    val qualifiersSuffix = if (qualifiers.isEmpty()) {
                        ""
                    } else {
                        "${qualifiers.joinToString(" ")} "
                    }

                    builder.appendLine(
                        "- ${index.name}: ${qualifiersSuffix}${index.indexType} (${index.columns.joinToString(", ")})"
                    )
                }
        }

        // Removes the newline left by the last appendLine.
        return builder.toString().trimEnd()
    }
}
