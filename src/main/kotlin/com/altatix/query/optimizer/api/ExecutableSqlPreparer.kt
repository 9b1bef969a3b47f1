package com.altatix.query.optimizer.api

import com.altatix.query.optimizer.model.DatabaseSchema

/**
 * Transforms generated SQL into executable SQL and extracts table metadata.
 */
interface ExecutableSqlPreparer {

    /**
     * Transforms a SQL query into an executable SQL query.
     *
     * @param sql The source SQL
     * @param columnTypes Map of "table.column" to PostgreSQL type name (e.g., "order_items.quantity" → "INTEGER")
     * @return Executable SQL
     */
    fun makeExecutable(sql: String, columnTypes: Map<String, String>): String

    /**
     * Returns the first table name found in a query,
     * or null if none detected.
     */
    fun extractTableFromSql(sql: String): String?

    /**
     * Extracts all table names referenced by a query.
     */
    fun extractReferencedTables(sql: String): Set<String>

    /**
     * Builds a map of "table.column" to PostgreSQL type name from the provided schema.
     */
    fun buildColumnTypeIndex(schema: DatabaseSchema): Map<String, String>
}
