/*
 * Resolves table references and property names to names; resolveColumnName alone accepts a null
 * table reference.
 */
package com.altatix.query.optimizer.api

interface ExposedTableRegistry {
    fun resolveTableName(tableRef: String): String

    fun resolveColumnName(tableRef: String?, propertyName: String): String

    fun resolveQualifiedColumn(tableRef: String, propertyName: String): String
}
