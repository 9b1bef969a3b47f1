/*
 * Translates Exposed DSL source text into parameterized SQL without compiling it. translate strips
 * comments, masks string contents, then finds chains that start on an uppercase receiver with a
 * statement call and reads each chain's calls. translateChain turns insert, update and deleteWhere
 * straight into SQL, while query chains are built up in a QueryExpression and rendered by
 * renderSelect. Conditions pass through tokenize and condition, and names through column and the
 * table registry. The text helpers skip string and char literals whole, so brackets, commas and
 * comment markers inside them are ignored.
 */
package com.altatix.query.optimizer.execution

import com.altatix.query.optimizer.api.ExposedSqlNormalizer
import com.altatix.query.optimizer.api.ExposedTableRegistry
import com.altatix.query.optimizer.api.SqlValidationStatus
import com.altatix.query.optimizer.api.SqlValidator

/**
 * Turns the Exposed DSL calls of one repository method into parameterized SQL: every value
 * becomes "?", columns are qualified by their table, and each statement is checked by the
 * validator; one it finds INVALID is kept behind a leading INVALID block comment.
 */
internal class DefaultExposedSqlNormalizer(
    private val tableRegistry: ExposedTableRegistry,
    private val sqlValidator: SqlValidator,
) : ExposedSqlNormalizer {

    /**
     * Walks the masked code one chain start at a time. Masking keeps every index, so a position
     * found in code is also valid in source. Example: `val q = Users.selectAll()`, then
     * `q.andWhere { Users.age greater 18 }`, then `q.orderBy(Users.name)` give one SELECT whose
     * WHERE and ORDER BY come from all three lines, placed where q was declared.
     */
    override fun translate(sourceSnippet: String): List<String> {
        // Comments are removed first, so a commented-out chain is not translated.
        val source = stripComments(sourceSnippet)
        // Chains are looked for outside string literals only.
        val code = maskLiterals(source)
        // A stored query takes its place in source order when it is declared and is rendered at
        // the end, after the later lines that extend it.
        val statements = mutableListOf<String?>()
        // Maps a variable name to the statement slot reserved for it and the query it names.
        val storedQueries = linkedMapOf<String, Pair<Int, QueryExpression>>()
        var position = 0
        while (true) {
            // Group 1 is the variable of a val or var declaration, group 2 the receiver, group 3
            // the first call.
            val match = CHAIN_START_REGEX.find(code, position) ?: break
            val receiver = match.groupValues[2]
            val storedQuery = storedQueries[receiver]?.second
            // Without a stored query, lowercase receivers such as local variables are passed over,
            // and so are uppercase ones whose first call starts no statement, such as
            // SortOrder.ASC or Users.email.
            if (storedQuery == null && (!receiver.first().isUpperCase() || match.groupValues[3] !in STATEMENT_STARTS)) {
                // Searching resumes right after the receiver; the lookbehind keeps a new match
                // from starting just after a dot.
                position = match.groups[2]!!.range.last + 1
                continue
            }
            // The chain is read from the unmasked source, so literals in its arguments survive for
            // splitTopLevel and tokenize.
            val (calls, end) = readChain(source, match.groups[2]!!.range.last + 1)
            position = end
            if (storedQuery != null) {
                // A call chain on a stored variable extends that query in place and emits no
                // statement.
                applyQueryCalls(storedQuery, calls)
                continue
            }
            // Group 1 is null when the chain is used as an expression, so only a declared variable
            // can receive later calls.
            val result = translateChain(receiver, calls, match.groups[1]?.value)
            result.storedQuery?.let { (name, query) ->
                storedQueries[name] = statements.size to query
                statements += null
            }
            statements += result.sqlStatements
        }
        storedQueries.values.forEach { (slot, query) -> statements[slot] = renderSelect(query) }
        // filterNotNull drops any placeholder left empty, and each remaining statement goes
        // through the validator.
        return statements.filterNotNull().map(::validated)
    }

    /**
     * The first call chooses the statement type. Any other first call (selectAll, select or join)
     * starts a query that the whole chain, first call included, builds up.
     */
    private fun translateChain(tableRef: String, calls: List<Call>, variableName: String?): TranslationResult {
        val first = calls.first()
        val tableName = tableRegistry.resolveTableName(tableRef)
        return when (first.name) {
            "insert" -> {
                // Each `it[column] = value` in the body adds one column and one placeholder, so
                // two assignments give VALUES (?, ?).
                val columns = assignedColumns(tableRef, first.lambda.orEmpty())
                TranslationResult(
                    sqlStatements = listOf(
                        "INSERT INTO $tableName (${columns.joinToString(", ")}) VALUES (${columns.joinToString(", ") { "?" }})",
                    ),
                )
            }
            "update" -> {
                val assignments = assignedColumns(tableRef, first.lambda.orEmpty()).joinToString(", ") { "$it = ?" }
                // The condition is the argument named where, or else the first positional one, as
                // in `Users.update({ Users.id eq id }) { ... }`. With no argument list there is no
                // WHERE. The table is passed as the default, so `it.id` and bare names resolve
                // against it.
                val where = first.args?.let { namedOrPositional(splitTopLevel(it), "where", 0) }
                    ?.let { " WHERE ${condition(unwrapLambda(it), tableRef)}" }.orEmpty()
                TranslationResult(sqlStatements = listOf("UPDATE $tableName SET $assignments$where"))
            }
            "deleteWhere" -> {
                // The trailing lambda is the condition; without one the DELETE has no WHERE and
                // covers the whole table.
                val where = first.lambda?.let { " WHERE ${condition(unwrapLambda(it), tableRef)}" }.orEmpty()
                TranslationResult(sqlStatements = listOf("DELETE FROM $tableName$where"))
            }
            else -> {
                // selectClause stays null until select arguments or count set it; null renders as
                // SELECT *.
                val query = QueryExpression(fromRef = tableRef, selectClause = null)
                applyQueryCalls(query, calls)
                // Kept in a variable and not yet run: later lines may still extend it.
                if (variableName != null && calls.last().name in QUERY_BUILDING_CALLS) {
                    // For example, `val q = Users.selectAll().where { ... }` is stored under q.
                    TranslationResult(storedQuery = variableName to query)
                } else {
                    // A chain ending in a call outside QUERY_BUILDING_CALLS, such as toList, map
                    // or count, is rendered at once.
                    TranslationResult(sqlStatements = listOf(renderSelect(query)))
                }
            }
        }
    }

    /**
     * Adds each call's clauses in chain order. Calls it does not know, such as map or toList, add
     * nothing.
     */
    private fun applyQueryCalls(query: QueryExpression, calls: List<Call>) {
        calls.forEach { call ->
            val args = call.args?.let(::splitTopLevel).orEmpty()
            when (call.name) {
                "select" -> {
                    // select(Users.id, Users.name) lists its columns. A lambda on select, as in
                    // `select { cond }`, is treated as a WHERE condition.
                    if (args.isNotEmpty()) query.selectClause = args.joinToString(", ") { column(it, null) }
                    call.lambda?.let { query.whereClauses += condition(it, null) }
                }
                "join" -> query.joins += join(args, call.lambda)
                "where", "andWhere" -> (call.lambda ?: args.firstOrNull()?.let(::unwrapLambda))
                    ?.let { query.whereClauses += condition(it, null) }
                "orderBy" -> query.orderByClauses += orderBy(args)
                "limit" -> {
                    // Limit and offset values are always placeholders; a second limit argument is
                    // taken as the offset.
                    query.limit = "?"
                    if (args.size > 1) query.offset = "?"
                }
                "offset" -> query.offset = "?"
                "count" -> query.selectClause = "COUNT(*)"
            }
        }
    }

    /**
     * Reads join(otherTable, joinType, onColumn, otherColumn, additionalConstraint) by name or
     * position, with a trailing lambda taking the place of the fifth. JoinType.LEFT gives LEFT and
     * a missing joinType gives INNER. A missing table or column becomes an empty string.
     */
    private fun join(args: List<String>, trailingLambda: String?): JoinExpression {
        val constraint = trailingLambda ?: namedOrPositional(args, "additionalConstraint", 4)?.let(::unwrapLambda)
        return JoinExpression(
            joinType = namedOrPositional(args, "joinType", 1)?.substringAfterLast('.')?.uppercase() ?: "INNER",
            tableRef = namedOrPositional(args, "otherTable", 0).orEmpty(),
            onColumn = namedOrPositional(args, "onColumn", 2)?.let { column(it, null) }.orEmpty(),
            otherColumn = namedOrPositional(args, "otherColumn", 3)?.let { column(it, null) }.orEmpty(),
            additionalConstraint = constraint?.let { condition(it, null) },
        )
    }

    private fun orderBy(args: List<String>): List<String> {
        // orderBy(col), orderBy(col, SortOrder.X) and orderBy(col to SortOrder.X, ...).
        if (args.size == 2 && args[1].trim().startsWith("SortOrder.")) {
            // With exactly two arguments where the second is a SortOrder, both form one term, e.g.
            // (Users.name, SortOrder.DESC) gives the resolved column followed by DESC.
            return listOf("${column(args[0], null)} ${sortOrder(args[1])}")
        }
        return args.map { arg ->
            val parts = arg.split(PAIR_REGEX, limit = 2)
            // A `col to SortOrder.X` pair gives the column and its order; a lone column gets no
            // order.
            if (parts.size == 2) "${column(parts[0], null)} ${sortOrder(parts[1])}" else column(arg, null)
        }
    }

    /**
     * SortOrder.DESC_NULLS_LAST becomes DESC NULLS LAST.
     */
    private fun sortOrder(value: String): String = value.trim().substringAfterLast('.').replace('_', ' ')

    private fun renderSelect(query: QueryExpression): String = buildString {
        append("SELECT ${query.selectClause ?: "*"} FROM ${tableRegistry.resolveTableName(query.fromRef)}")
        query.joins.forEach { join ->
            append(" ${join.joinType} JOIN ${tableRegistry.resolveTableName(join.tableRef)}")
            val on = listOfNotNull(
                join.onColumn.takeIf { it.isNotBlank() }?.let { "$it = ${join.otherColumn}" },
                join.additionalConstraint?.let { "($it)" },
            )
            // The ON clause joins the column equality and the parenthesized extra constraint with
            // AND; a join with neither gets no ON.
            if (on.isNotEmpty()) append(" ON ${on.joinToString(" AND ")}")
        }
        if (query.whereClauses.isNotEmpty()) {
            // With more than one condition each is parenthesized, so an OR inside one cannot bind
            // across the AND: `a OR b` plus `c` gives (a OR b) AND (c).
            val grouped = query.whereClauses.size > 1
            append(" WHERE ${query.whereClauses.joinToString(" AND ") { if (grouped) "($it)" else it }}")
        }
        if (query.orderByClauses.isNotEmpty()) append(" ORDER BY ${query.orderByClauses.joinToString(", ")}")
        query.limit?.let { append(" LIMIT $it") }
        query.offset?.let { append(" OFFSET $it") }
    }

    /**
     * Columns assigned in an insert or update body (`it[email] = ...`), bare names belonging to
     * the table.
     */
    private fun assignedColumns(tableRef: String, body: String): List<String> {
        // An explicit lambda parameter, as in `{ row -> row[email] = x }`, replaces it as the
        // receiver to match; assignments on any other receiver are ignored.
        val parameter = LAMBDA_PARAMETER_REGEX.find(body)?.groupValues?.get(1) ?: "it"
        return ASSIGNMENT_REGEX.findAll(body)
            .filter { it.groupValues[1] == parameter }
            .map { match ->
                val reference = match.groupValues[2].split('.')
                // Table.column resolves under the table as written; a bare name, or the last part
                // of a longer path, resolves under the statement's table.
                if (reference.size == 2) {
                    tableRegistry.resolveColumnName(reference[0], reference[1])
                } else {
                    tableRegistry.resolveColumnName(tableRef, reference.last())
                }
            }
            .toList()
    }

    /**
     * Translates an Exposed condition. Comparisons and null checks become SQL with "?" for every
     * value; parentheses, and/or and anything else (such as a helper call) are kept as written.
     */
    private fun condition(text: String, defaultTable: String?): String {
        val tokens = tokenize(text)
        val parts = mutableListOf<String>()
        var index = 0
        while (index < tokens.size) {
            val token = tokens[index]
            // An infix operator is the token after its column: `Users.age greater 18` tokenizes as
            // Users.age, greater, 18.
            val operator = tokens.getOrNull(index + 1)?.let(OPERATORS::get)
            when {
                token == "and" -> parts += "AND"
                token == "or" -> parts += "OR"
                // The operator needs a value token after it; otherwise the column token falls
                // through and is kept as written.
                operator != null && index + 2 < tokens.size -> {
                    var valueEnd = index + 2
                    // A parenthesized value is skipped as a whole.
                    if (tokens[valueEnd] == "(") {
                        // Depth counting leaves valueEnd on the matching ')'. So in `Users.age
                        // greater (min + 1)` the whole group is consumed and its value renders as
                        // ?.
                        var depth = 0
                        do {
                            if (tokens[valueEnd] == "(") depth++ else if (tokens[valueEnd] == ")") depth--
                            valueEnd++
                        } while (depth > 0 && valueEnd < tokens.size)
                        valueEnd--
                    }
                    val value = tokens[index + 2]
                    // Only a single Table.column token stays on the right, as in `Orders.userId eq
                    // Users.id`; a literal, local, call or group becomes ?.
                    val right = if (valueEnd == index + 2 && isColumnReference(value)) column(value, null) else "?"
                    // inList renders as IN (?) however many values the list holds.
                    parts += if (operator == "IN") {
                        "${column(token, defaultTable)} IN (?)"
                    } else {
                        "${column(token, defaultTable)} $operator $right"
                    }
                    // index now points at the value's last token, and the shared index++ moves
                    // past it.
                    index = valueEnd
                }
                // tokenize keeps the isNull() call attached, so the whole reference ends with it.
                token.endsWith(".isNull()") -> parts += "${column(token.removeSuffix(".isNull()"), defaultTable)} IS NULL"
                token.endsWith(".isNotNull()") -> parts += "${column(token.removeSuffix(".isNotNull()"), defaultTable)} IS NOT NULL"
                else -> parts += token
            }
            index++
        }
        // Tokens are joined with spaces and the spaces inside parentheses removed, e.g. (, a = ?,
        // OR, b = ?, ) gives (a = ? OR b = ?).
        return parts.joinToString(" ").replace("( ", "(").replace(" )", ")")
    }

    private fun column(reference: String, defaultTable: String?): String {
        val parts = reference.trim().split('.').map { it.trim() }
        // it.name resolves under the default table when there is one, and Table.name under its own
        // table. A bare name resolves under the default table, or through the registry with no
        // table. A longer path is kept as written.
        return when {
            parts.size == 2 && parts[0] == "it" && defaultTable != null ->
                tableRegistry.resolveQualifiedColumn(defaultTable, parts[1])
            parts.size == 2 -> tableRegistry.resolveQualifiedColumn(parts[0], parts[1])
            parts.size == 1 && defaultTable != null -> tableRegistry.resolveQualifiedColumn(defaultTable, parts[0])
            parts.size == 1 -> tableRegistry.resolveColumnName(null, parts[0])
            else -> reference.trim()
        }
    }

    /**
     * Table.column, as opposed to a value such as an enum constant (Status.ACTIVE) or a property
     * of a local (filter.name).
     */
    private fun isColumnReference(token: String): Boolean {
        val parts = token.split('.')
        return parts.size == 2 && '(' !in token &&
            parts[0].firstOrNull()?.isUpperCase() == true && parts[1].firstOrNull()?.isLowerCase() == true
    }

    /**
     * Splits a condition into parentheses, string and number literals, and references with any
     * call arguments attached (`Users.deletedAt.isNull()`, `buildSearchCondition(filter)`).
     */
    private fun tokenize(text: String): List<String> {
        val tokens = mutableListOf<String>()
        var index = 0
        while (index < text.length) {
            val char = text[index]
            when {
                char.isWhitespace() -> index++
                char == '(' || char == ')' -> {
                    tokens += char.toString()
                    index++
                }
                char == '"' || char == '\'' -> {
                    val end = skipLiteral(text, index)
                    tokens += text.substring(index, end)
                    index = end
                }
                char.isLetter() || char == '_' -> {
                    val token = StringBuilder()
                    var next = index
                    while (true) {
                        val nameEnd = identifierEnd(text, next)
                        token.append(text, next, nameEnd)
                        next = nameEnd
                        // An operator name never takes a following '(', so in `Users.id eq (x)`
                        // the group stays as separate tokens for condition to skip. Any other name
                        // takes its call arguments, as in buildSearchCondition(filter).
                        if (next < text.length && text[next] == '(' && token.isNotEmpty() && token.toString() !in OPERATORS) {
                            val close = matchingClose(text, next)
                            token.append(text, next, close + 1)
                            next = close + 1
                        }
                        val dot = skipWhitespace(text, next)
                        // A dot joins the next name only when a letter follows it, so a reference
                        // split over lines such as `Users` then `.deletedAt` becomes one token.
                        if (dot < text.length && text[dot] == '.' && text.getOrNull(skipWhitespace(text, dot + 1))?.isLetter() == true) {
                            token.append('.')
                            next = skipWhitespace(text, dot + 1)
                        } else {
                            break
                        }
                    }
                    tokens += token.toString()
                    index = next
                }
                char.isDigit() -> {
                    // Number literals keep their suffixes and fractions: 0L, 1.5f.
                    val end = (index + 1 until text.length).firstOrNull { at ->
                        !text[at].isLetterOrDigit() && text[at] != '.' && text[at] != '_'
                    } ?: text.length
                    tokens += text.substring(index, end)
                    index = end
                }
                else -> {
                    // Any other run of characters, such as == or &&, ends at whitespace, a
                    // parenthesis or a letter and is kept as one token.
                    val end = (index + 1 until text.length).firstOrNull { at ->
                        text[at].isWhitespace() || text[at] == '(' || text[at] == ')' || text[at].isLetter()
                    } ?: text.length
                    tokens += text.substring(index, end)
                    index = end
                }
            }
        }
        return tokens
    }

    /**
     * Reads `.name(args) { lambda }` calls from [start] on, across line breaks, until the chain
     * ends; returns them and the index after the last.
     */
    private fun readChain(source: String, start: Int): Pair<List<Call>, Int> {
        val calls = mutableListOf<Call>()
        var index = start
        while (true) {
            // Whitespace, line breaks included, may come before each dot, so a chain may go on
            // over several lines.
            var next = skipWhitespace(source, index)
            // A safe call `?.name` is read like `.name`: skipping the '?' leaves next on the dot.
            if (source.startsWith("?.", next)) next++
            if (next >= source.length || source[next] != '.') break
            next = skipWhitespace(source, next + 1)
            val nameEnd = identifierEnd(source, next)
            // A dot with no name after it ends the chain.
            if (nameEnd == next) break
            val name = source.substring(next, nameEnd)
            var end = nameEnd
            var args: String? = null
            var lambda: String? = null
            // Arguments and a trailing lambda must begin on the name's line, because only spaces
            // and tabs are skipped; a brace on the next line is not taken as this call's lambda.
            var open = skipSpaces(source, end)
            if (open < source.length && source[open] == '(') {
                val close = matchingClose(source, open)
                args = source.substring(open + 1, close)
                end = close + 1
            }
            open = skipSpaces(source, end)
            if (open < source.length && source[open] == '{') {
                val close = matchingClose(source, open)
                lambda = source.substring(open + 1, close)
                end = close + 1
            }
            calls += Call(name, args, lambda)
            index = end
        }
        return calls to index
    }

    /**
     * A named argument wins. Otherwise the argument at position is used only if it is not itself
     * named, so in `join(Orders, onColumn = Users.id)` the joinType at position 1 is null. `==`
     * inside an argument does not make it named.
     */
    private fun namedOrPositional(args: List<String>, name: String, position: Int): String? {
        val named = args.firstNotNullOfOrNull { arg ->
            NAMED_ARGUMENT_REGEX.matchEntire(arg.trim())?.takeIf { it.groupValues[1] == name }?.groupValues?.get(2)
        }
        return named ?: args.getOrNull(position)?.takeIf { NAMED_ARGUMENT_REGEX.matchEntire(it.trim()) == null }?.trim()
    }

    /**
     * An argument written as `{ cond }` loses its braces; anything else is only trimmed.
     */
    private fun unwrapLambda(text: String): String {
        val trimmed = text.trim()
        return if (trimmed.startsWith("{") && trimmed.endsWith("}")) trimmed.substring(1, trimmed.length - 1).trim() else trimmed
    }

    /**
     * Splits at top-level commas and drops blank parts, so `()` and a trailing comma add no
     * argument: `a, f(b, c), "x,y"` gives a, f(b, c) and "x,y".
     */
    private fun splitTopLevel(text: String): List<String> {
        val parts = mutableListOf<String>()
        var partStart = 0
        var index = 0
        while (index < text.length) {
            when (text[index]) {
                '"', '\'' -> {
                    index = skipLiteral(text, index)
                    continue
                }
                // Nested brackets are skipped whole, so only top-level commas split.
                '(', '{', '[' -> index = matchingClose(text, index)
                ',' -> {
                    parts += text.substring(partStart, index)
                    partStart = index + 1
                }
            }
            index++
        }
        parts += text.substring(partStart)
        return parts.map { it.trim() }.filter { it.isNotEmpty() }
    }

    /**
     * All three bracket kinds share one depth, and literals are skipped. The first close that
     * brings the depth back to zero is returned. Unbalanced text yields the last index, so callers
     * stop at the end.
     */
    private fun matchingClose(text: String, open: Int): Int {
        var depth = 0
        var index = open
        while (index < text.length) {
            when (text[index]) {
                '"', '\'' -> {
                    index = skipLiteral(text, index)
                    continue
                }
                '(', '{', '[' -> depth++
                ')', '}', ']' -> if (--depth == 0) return index
            }
            index++
        }
        return text.length - 1
    }

    /** Returns the index just after the string or char literal that starts at [start]. */
    private fun skipLiteral(text: String, start: Int): Int {
        val quote = text[start]
        var index = start + 1
        while (index < text.length && text[index] != quote) {
            // A backslash skips the character after it, so an escaped quote does not end the
            // literal; an unclosed literal runs to the end of the text.
            if (text[index] == '\\') index++
            index++
        }
        return minOf(index + 1, text.length)
    }

    private fun stripComments(text: String): String = buildString {
        var index = 0
        while (index < text.length) {
            when {
                text[index] == '"' || text[index] == '\'' -> {
                    val end = skipLiteral(text, index)
                    append(text, index, end)
                    index = end
                }
                text.startsWith("//", index) -> index = text.indexOf('\n', index).let { if (it < 0) text.length else it }
                text.startsWith("/*", index) -> index = text.indexOf("*/", index + 2).let { if (it < 0) text.length else it + 2 }
                else -> append(text[index++])
            }
        }
    }

    /**
     * Blanks the inside of every literal but keeps its quotes and the text's length. Chain starts
     * then never match inside a string, and their indices still apply to the unmasked text.
     */
    private fun maskLiterals(text: String): String {
        val masked = StringBuilder(text)
        var index = 0
        while (index < text.length) {
            if (text[index] == '"' || text[index] == '\'') {
                val end = skipLiteral(text, index)
                for (at in index + 1 until end - 1) masked.setCharAt(at, ' ')
                index = end
            } else {
                index++
            }
        }
        return masked.toString()
    }

    private fun identifierEnd(text: String, start: Int): Int {
        var index = start
        while (index < text.length && (text[index].isLetterOrDigit() || text[index] == '_')) index++
        return index
    }

    private fun skipWhitespace(text: String, start: Int): Int {
        var index = start
        while (index < text.length && text[index].isWhitespace()) index++
        return index
    }

    /**
     * Unlike skipWhitespace, this stops at a line break; readChain relies on it to keep arguments
     * on the call's line.
     */
    private fun skipSpaces(text: String, start: Int): Int {
        var index = start
        while (index < text.length && (text[index] == ' ' || text[index] == '\t')) index++
        return index
    }

    /**
     * Only an INVALID verdict marks the statement, which is still returned behind the comment.
     */
    private fun validated(sql: String): String =
        if (sqlValidator.validate(sql) == SqlValidationStatus.INVALID) "/* INVALID */ $sql" else sql

    /**
     * args is null when the call has no parentheses and empty for `()`. lambda is null without
     * trailing braces and otherwise holds the body without them.
     */
    private data class Call(
        val name: String,
        val args: String?,
        val lambda: String?,
    )

    private companion object {
        /**
         * An optional `val|var name =`, then a receiver not preceded by a word character or dot,
         * then `.` and the first call name, with whitespace allowed around the dot.
         */
        val CHAIN_START_REGEX =
            Regex("(?:\\b(?:val|var)\\s+(\\w+)\\s*=\\s*)?(?<![\\w.])([A-Za-z_]\\w*)\\s*\\.\\s*([A-Za-z_]\\w*)")
        val STATEMENT_STARTS = setOf("selectAll", "select", "join", "insert", "update", "deleteWhere")
        /**
         * count is left out, so `val n = Users.selectAll().count()` is rendered at once as a
         * COUNT(*) query.
         */
        val QUERY_BUILDING_CALLS = setOf("selectAll", "select", "join", "where", "andWhere", "orderBy", "limit", "offset")
        /**
         * Exposed infix comparisons and the SQL operator each renders as.
         */
        val OPERATORS = mapOf(
            "eq" to "=",
            "neq" to "<>",
            "less" to "<",
            "lessEq" to "<=",
            "greater" to ">",
            "greaterEq" to ">=",
            "like" to "LIKE",
            "inList" to "IN",
        )
        val PAIR_REGEX = Regex("\\s+to\\s+")
        /**
         * name = value with `==` excluded; the value may span lines.
         */
        val NAMED_ARGUMENT_REGEX = Regex("(\\w+)\\s*=(?!=)\\s*([\\s\\S]*)")
        /**
         * An explicit lambda parameter at the start of a body, as in `row ->`.
         */
        val LAMBDA_PARAMETER_REGEX = Regex("^\\s*(\\w+)\\s*->")
        /**
         * `receiver[column] =` with `==` comparisons excluded.
         */
        val ASSIGNMENT_REGEX = Regex("\\b(\\w+)\\s*\\[\\s*([\\w.]+)\\s*]\\s*=(?!=)")
    }
}
