/*
 * Turns parameterized SQL into text that can run without bound values. It strips block comments
 * and replaces each ? with a placeholder literal chosen from the column's data type. Types come
 * from the map that buildColumnTypeIndex builds, where each column is keyed as
 * schema.table.column, table.column and bare column; lookups try the most qualified key first.
 * INSERT statements take their own path, which matches each ? to the column list by position. The
 * other public methods pull table names out of SQL with regexes and drop any schema prefix.
 */
package com.altatix.query.optimizer.execution

import com.altatix.query.optimizer.api.ExecutableSqlPreparer
import com.altatix.query.optimizer.model.ColumnInfo
import com.altatix.query.optimizer.model.DatabaseSchema

class DefaultExecutableSqlPreparer : ExecutableSqlPreparer {

    /**
     * The passes run in a fixed order. Typed rewrites of comparisons, IN, LIMIT and OFFSET come
     * before the blanket ? to NULL step, because that step would otherwise consume every parameter
     * first. The two comparison regexes are case-sensitive, so a lower-case like ? falls through
     * to NULL.
     */
    override fun makeExecutable(sql: String, columnTypes: Map<String, String>): String {
        // Strip SQL comments first
        var result = sql.replace(Regex("/\\*.*?\\*/", RegexOption.DOT_MATCHES_ALL), "").trim()

        // Insert: extract params in column order and replace in sequence
        if (result.uppercase().startsWith("INSERT")) {
            // The prefix test is case-insensitive after uppercase(), so insert into ... also takes
            // this path.
            return makeInsertExecutable(result, columnTypes)
        }

        // Replace parameterized conditions with dummy values.
        // Operators: =, <>, <=, >=, <, >, ILIKE, LIKE
        result = QUALIFIED_PARAM_REGEX.replace(result) { match ->
            val prefix = match.groupValues[1]
            val colName = match.groupValues[2]
            val operator = match.groupValues[3]
            val key = "$prefix.$colName"
            // For u.email = ?, key is u.email; if u is an alias rather than a table name, the
            // lookup falls back to the bare email entry.
            val dataType = columnTypes[key] ?: columnTypes[colName]
            "$prefix.$colName $operator ${dummyLiteral(dataType, colName)}"
        }
        result = UNQUALIFIED_PARAM_REGEX.replace(result) { match ->
            val colName = match.groupValues[1]
            val operator = match.groupValues[2]
            "$colName $operator ${dummyLiteral(columnTypes[colName], colName)}"
        }
        // IN (?) -> IN (dummy)
        result = IN_PARAM_REGEX.replace(result) { match ->
            val fullName = match.groupValues[1]
            // substringAfter takes everything after the first dot, so public.users.id falls back
            // to users.id, which buildColumnTypeIndex also stores.
            val colName = fullName.substringAfter('.')
            val dataType = columnTypes[fullName] ?: columnTypes[colName]
            "$fullName IN (${dummyLiteral(dataType, colName)})"
        }
        // LIMIT ? / OFFSET ? -> numeric literals
        result = LIMIT_PARAM_REGEX.replace(result, "LIMIT 100")
        // LIMIT and OFFSET always get the fixed values 100 and 0, whatever their columns are.
        result = OFFSET_PARAM_REGEX.replace(result, "OFFSET 0")
        // Replace remaining bare ? (UPDATE SET, etc.)
        result = result.replace("?", "NULL")

        // The match runs from a build...Condition name to the first closing parenthesis and is
        // replaced with TRUE.
        result = UNSUPPORTED_BUILD_CONDITION_REGEX.replace(result, "TRUE")

        return result
    }

    /**
     * Schema-qualified keys are unique per schema. A table.column key is overwritten by a later
     * schema's table of the same name. putIfAbsent keeps the bare column key for the first table
     * in schema.tables, so if users and orders both have id, id maps to whichever table comes
     * first.
     */
    override fun buildColumnTypeIndex(schema: DatabaseSchema): Map<String, String> {
        val index = mutableMapOf<String, String>()
        for (table in schema.tables) {
            for (col in table.columns) {
                // The appended length, such as varchar(20), is what dummyLiteral later reads back
                // through extractMaxLength.
                val dataTypeWithShape = typeLiteral(col)
                index["${table.schemaName}.${table.tableName}.${col.name}"] = dataTypeWithShape
                index["${table.tableName}.${col.name}"] = dataTypeWithShape
                index.putIfAbsent(col.name, dataTypeWithShape)
            }
        }
        return index
    }

    /**
     * Each result has its schema prefix removed; null is returned when none of the four patterns
     * match.
     */
    override fun extractTableFromSql(sql: String): String? {
        // An UPDATE's target comes first, ahead of the tables its subqueries or FROM read. FROM is
        // tried next, so for INSERT ... SELECT the source table is returned, not the target.
        return UPDATE_TABLE_REGEX.find(sql)?.groupValues?.get(1)?.unqualifyTableName()
            ?: FROM_TABLE_REGEX.find(sql)?.groupValues?.get(1)?.unqualifyTableName()
            ?: INSERT_TABLE_REGEX.find(sql)?.groupValues?.get(1)?.unqualifyTableName()
            ?: DELETE_TABLE_REGEX.find(sql)?.groupValues?.get(1)?.unqualifyTableName()
    }

    /**
     * Names go into a set after unqualifying. The same table in two schemas collapses to one
     * entry, and DELETE FROM matches both FROM and DELETE without creating a duplicate.
     */
    override fun extractReferencedTables(sql: String): Set<String> {
        val tables = mutableSetOf<String>()
        FROM_TABLE_REGEX.findAll(sql).forEach { tables.add(it.groupValues[1].unqualifyTableName()) }
        JOIN_TABLE_REGEX.findAll(sql).forEach { tables.add(it.groupValues[1].unqualifyTableName()) }
        INSERT_TABLE_REGEX.findAll(sql).forEach { tables.add(it.groupValues[1].unqualifyTableName()) }
        UPDATE_TABLE_REGEX.findAll(sql).forEach { tables.add(it.groupValues[1].unqualifyTableName()) }
        DELETE_TABLE_REGEX.findAll(sql).forEach { tables.add(it.groupValues[1].unqualifyTableName()) }
        return tables
    }

    /**
     * The k-th ? takes the type of the k-th listed column. For INSERT INTO app.users (id, email)
     * VALUES (?, ?), the first ? is looked up as app.users.id, then users.id, then id. Any ? past
     * the column count has no column name and becomes NULL.
     */
    private fun makeInsertExecutable(sql: String, columnTypes: Map<String, String>): String {
        val insertTable = INSERT_TABLE_REGEX.find(sql)?.groupValues?.get(1)
        // Without a column list before VALUES there is nothing to match positions against, so
        // every ? becomes NULL.
        val columnsMatch = INSERT_COLUMNS_REGEX.find(sql) ?: return sql.replace("?", "NULL")
        val columnNames = columnsMatch.groupValues[1].split(",").map { it.trim() }

        val result = StringBuilder()
        var paramIndex = 0
        for (ch in sql) {
            if (ch == '?') {
                val colName = columnNames.getOrNull(paramIndex)
                val key = if (insertTable != null && colName != null) "$insertTable.$colName" else null
                val unqualifiedKey = if (insertTable != null && colName != null) {
                    "${insertTable.unqualifyTableName()}.$colName"
                } else {
                    null
                }
                val dataType = key?.let { columnTypes[it] }
                    ?: unqualifiedKey?.let { columnTypes[it] }
                    ?: colName?.let { columnTypes[it] }
                result.append(dummyLiteral(dataType, colName))
                paramIndex++
            } else {
                result.append(ch)
            }
        }
        return result.toString()
    }

    /**
     * A type that is missing from the index gives NULL. For character varying(5) on a status
     * column, every status candidate is longer than 5, so the result is 'x'.
     */
    private fun dummyLiteral(dataType: String?, columnName: String? = null): String {
        if (dataType == null) return "NULL"
        val dt = dataType.lowercase()
        val charLength = extractMaxLength(dataType)
        // Order matters here. "text[]" contains "text", "interval" contains "int", and "jsonb"
        // contains "json", so the more specific checks must come first.
        return when {
            // Declared array types cast to themselves, so integer[] gives ARRAY[]::integer[]. A
            // type written as plain array casts to text[].
            dt.contains("array") || dt.contains("[]") -> "ARRAY[]::${resolveArrayCastType(dt)}"
            dt.contains("uuid") -> "'00000000-0000-0000-0000-000000000000'"
            dt.isCharacterType() -> resolveTextValue(columnName, charLength, "x").quoteLiteral()
            dt.contains("text") || dt.contains("citext") -> resolveTextValue(columnName, null, "__placeholder__").quoteLiteral()
            dt.contains("boolean") || dt.contains("bool") -> "false"
            dt.contains("timestamp") -> "'2000-01-01 00:00:00+00'"
            dt.contains("interval") -> "'0'::interval"
            dt.contains("date") -> "'2000-01-01'"
            dt.contains("jsonb") -> "'{}'::jsonb"
            dt.contains("json") -> "'{}'::json"
            dt.contains("bigint") || dt.contains("int") || dt.contains("serial") -> "0"
            dt.contains("double") || dt.contains("real") || dt.contains("numeric") || dt.contains("float") -> "0"
            else -> "NULL"
        }
    }

    /**
     * The length is appended only for character types without an existing parenthesis, so varchar
     * with maxLength 20 becomes varchar(20).
     */
    private fun typeLiteral(column: ColumnInfo): String {
        val normalizedType = column.dataType.lowercase()
        return if (column.maxLength != null && normalizedType.isCharacterType() && !normalizedType.contains("(")) {
            "${column.dataType}(${column.maxLength})"
        } else {
            column.dataType
        }
    }

    private fun String.isCharacterType(): Boolean = this == "character varying" ||
        startsWith("character varying(") ||
        this == "varchar" ||
        startsWith("varchar(") ||
        this == "character" ||
        startsWith("character(") ||
        this == "char" ||
        startsWith("char(") ||
        this == "bpchar" ||
        startsWith("bpchar(")

    /**
     * Only a single (digits) group matches. numeric(10,2) gives null because of the comma.
     */
    private fun extractMaxLength(dataType: String): Int? {
        return LENGTH_REGEX.find(dataType)?.groupValues?.get(1)?.toIntOrNull()
    }

    /**
     * The first candidate that fits maxLength wins. With no usable candidate, the default is
     * returned whole when unbounded, or cut to the limit; a limit of zero or below gives an empty
     * string.
     */
    private fun resolveTextValue(columnName: String?, maxLength: Int?, defaultValue: String): String {
        val candidates = textCandidates(columnName)
        if (candidates.isNotEmpty()) {
            if (maxLength == null) return candidates.first()
            candidates.firstOrNull { it.length <= maxLength }?.let { return it }
        }

        if (maxLength == null) return defaultValue
        if (maxLength <= 0) return ""

        val fallback = defaultValue.take(maxLength)
        // The result can only be empty here if defaultValue is empty, because maxLength is
        // positive at this point.
        return fallback.ifEmpty { "x".take(maxLength) }
    }

    /**
     * The checks run in order, so status_type matches the status rule before the type rule.
     */
    private fun textCandidates(columnName: String?): List<String> {
        if (columnName == null) return emptyList()
        val normalized = columnName.lowercase()
        return when {
            normalized == "language" || normalized.endsWith("_language") || normalized.contains("locale") -> listOf("en", "fr", "es")
            normalized == "theme" || normalized.endsWith("_theme") -> listOf("dark", "light", "system")
            normalized.contains("status") -> listOf("ACTIVE", "PENDING", "INACTIVE")
            normalized.contains("email") -> listOf("user@example.com", "a@b.co")
            normalized.contains("type") -> listOf("DEFAULT")
            else -> emptyList()
        }
    }

    /**
     * Doubling each single quote keeps the value a single SQL string literal.
     */
    private fun String.quoteLiteral(): String = "'${replace("'", "''")}'"

    private fun resolveArrayCastType(normalizedType: String): String {
        if (normalizedType.endsWith("[]")) return normalizedType
        return "text[]"
    }

    private fun String.unqualifyTableName(): String = substringAfterLast('.')

    companion object {
        private val LENGTH_REGEX = Regex("\\((\\d+)\\)")
        // Handles an optional schema prefix before the table name
        private val QUALIFIED_PARAM_REGEX = Regex("((?:\\w+\\.)?\\w+)\\.(\\w+)\\s*(=|<>|<=|>=|<|>|ILIKE|LIKE)\\s*\\?")
        // The lookbehind skips a name directly after word., so a qualified reference is never
        // reread as a bare column.
        private val UNQUALIFIED_PARAM_REGEX = Regex("(?<!\\w\\.)(\\w+)\\s*(=|<>|<=|>=|<|>|ILIKE|LIKE)\\s*\\?")
        // Only a single ? inside the parentheses matches. IN (?, ?) is left to the blanket NULL
        // step.
        private val IN_PARAM_REGEX = Regex("((?:\\w+\\.)?\\w+(?:\\.\\w+)?)\\s+IN\\s+\\(\\?\\)", RegexOption.IGNORE_CASE)
        private val LIMIT_PARAM_REGEX = Regex("\\bLIMIT\\s+\\?", RegexOption.IGNORE_CASE)
        private val OFFSET_PARAM_REGEX = Regex("\\bOFFSET\\s+\\?", RegexOption.IGNORE_CASE)
        private val INSERT_TABLE_REGEX = Regex("INSERT\\s+INTO\\s+((?:\\w+\\.)?\\w+)", RegexOption.IGNORE_CASE)
        // The first parenthesized group that directly precedes VALUES is taken as the column list;
        // it cannot contain nested parentheses.
        private val INSERT_COLUMNS_REGEX = Regex("\\(([^)]+)\\)\\s*VALUES", RegexOption.IGNORE_CASE)
        private val FROM_TABLE_REGEX = Regex("FROM\\s+((?:\\w+\\.)?\\w+)", RegexOption.IGNORE_CASE)
        private val JOIN_TABLE_REGEX = Regex("JOIN\\s+((?:\\w+\\.)?\\w+)", RegexOption.IGNORE_CASE)
        // Only a statement-leading UPDATE, after any block comments, names a target; the UPDATE of
        // ON CONFLICT ... DO UPDATE SET or FOR UPDATE does not.
        private val UPDATE_TABLE_REGEX = Regex("^\\s*(?:/\\*[^*]*\\*/\\s*)*UPDATE\\s+((?:\\w+\\.)?\\w+)", RegexOption.IGNORE_CASE)
        private val DELETE_TABLE_REGEX = Regex("DELETE\\s+FROM\\s+((?:\\w+\\.)?\\w+)", RegexOption.IGNORE_CASE)
        private val UNSUPPORTED_BUILD_CONDITION_REGEX = Regex("\\bbuild[A-Za-z0-9_]*Condition\\s*\\([^)]*\\)", RegexOption.IGNORE_CASE)
    }
}
