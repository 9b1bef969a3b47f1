/*
 * Maps Exposed table object names and property names to SQL names, using the loaded definitions
 * first and snake-case guesses otherwise.
 */
package com.altatix.query.optimizer.execution

import com.altatix.query.optimizer.api.ExposedTableRegistry

class DefaultExposedTableRegistry(
    private val tables: Map<String, ExposedTableDefinition>
) : ExposedTableRegistry {
    override fun resolveTableName(tableRef: String): String {
        // Without a definition, "OrderItemsTable" becomes "OrderItems" and then "order_items".
        return tables[tableRef]?.tableName ?: camelToSnake(tableRef.removeSuffix("Table"))
    }

    override fun resolveColumnName(tableRef: String?, propertyName: String): String {
        // "id" is returned before any lookup, so a mapping for it is never consulted.
        if (propertyName == "id") {
            return "id"
        }
        // A null tableRef or an unknown property falls back to snake case.
        return tableRef
            ?.let(tables::get)
            ?.columns
            ?.get(propertyName)
            ?: camelToSnake(propertyName)
    }

    override fun resolveQualifiedColumn(tableRef: String, propertyName: String): String {
        return "${resolveTableName(tableRef)}.${resolveColumnName(tableRef, propertyName)}"
    }
}
