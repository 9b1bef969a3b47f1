package com.altatix.query.optimizer.api

import com.altatix.query.optimizer.model.DatabaseSchema

/**
 * The names from discoverSchemaNames are the values analyze accepts as schemaName.
 */
interface SchemaAnalyzer {

    /**
     * Discovers the available schemas in the database.
     *
     * @return List of schema names
     */
    fun discoverSchemaNames(): List<String>

    /**
     * Analyzes one or more tables and returns the complete schema information.
     *
     * @param tableNames Tables to analyze, or null.
     * @param schemaName The database schema to analyze (defaults to "public")
     */
    fun analyze(tableNames: List<String>? = null, schemaName: String = "public"): DatabaseSchema
}
