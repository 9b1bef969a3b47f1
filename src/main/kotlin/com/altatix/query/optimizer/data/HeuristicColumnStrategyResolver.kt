/*
 * Chooses how to generate a random test value for one database column from its name, SQL type,
 * length limit and CHECK constraints. `resolve` checks in a fixed priority order and the first
 * match wins: an enum list taken from a single-column CHECK constraint, then boolean types, then
 * name-based rules, then type-based rules. The companion helpers parse constraint text, detect
 * vector columns and clamp text lengths. They keep no state, so calls can come in any order.
 */
package com.altatix.query.optimizer.data

import com.altatix.query.optimizer.api.ColumnStrategyResolver
import com.altatix.query.optimizer.model.ColumnInfo
import com.altatix.query.optimizer.model.ConstraintInfo
import com.altatix.query.optimizer.model.ValueStrategy
import java.util.Locale

class HeuristicColumnStrategyResolver : ColumnStrategyResolver {

    override fun resolve(
        column: ColumnInfo,
        constraints: List<ConstraintInfo>
    ): ValueStrategy {
        val normalizedName = column.name.lowercase(Locale.ROOT)
        val normalizedType = column.dataType.lowercase(Locale.ROOT)
        val maxLength = column.maxLength
        val isTextualType = normalizedType in TEXTUAL_TYPES
        // Values from a CHECK constraint override every name and type rule, though they are still
        // filtered by `maxLength`.
        val enumValues = enumValuesFromCheckConstraints(normalizedName, constraints)
        if (enumValues.isNotEmpty()) {
            return oneOfOrBoundedText(enumValues, maxLength)
        }
        // Checked before the name rules, so a boolean column named `user_id` or `deleted_at` still
        // gets `RandomBoolean` instead of a UUID, null or timestamp.
        if (normalizedType in BOOLEAN_TYPES) {
            return ValueStrategy.RandomBoolean
        }

        // The order of these branches decides the result. For example, an integer `status_id`
        // reaches the `_id` branch first and gets `RandomInt`, never the status list.
        return when {
            normalizedName == "updated_at" || normalizedName == "created_at" -> {
                ValueStrategy.RandomTimestamp()
            }
            // A numeric "id" falls through to the type rules below.
            normalizedName == "id" && normalizedType !in INTEGER_TYPES + BIGINT_TYPES + SMALLINT_TYPES -> {
                ValueStrategy.RandomUuid
            }
            normalizedName == "deleted_at" -> {
                if (column.isNullable) ValueStrategy.Null else ValueStrategy.RandomTimestamp()
            }
            isTextualType && "email" in normalizedName -> {
                // Lengths below 6 skip email generation. For example, `varchar(4)` yields
                // `RandomText(1, 4)`.
                if (maxLength != null && maxLength < 6) {
                    boundedTextStrategy(maxLength)
                } else {
                    ValueStrategy.RandomEmail
                }
            }
            // Any type not matched here, text included, gets a UUID.
            normalizedName.endsWith("_id") -> {
                when {
                    normalizedType == "uuid" -> ValueStrategy.RandomUuid
                    normalizedType in BIGINT_TYPES -> ValueStrategy.RandomLong()
                    normalizedType in INTEGER_TYPES -> ValueStrategy.RandomInt()
                    // The upper bound 32000 stays under 32767, the largest signed 16-bit value.
                    normalizedType in SMALLINT_TYPES -> ValueStrategy.RandomInt(0, 32000)
                    else -> ValueStrategy.RandomUuid
                }
            }
            // The substring test also matches names such as `locale_code`.
            isTextualType && (normalizedName == "language" || normalizedName.endsWith("_language") || "locale" in normalizedName) -> {
                oneOfOrBoundedText(listOf("en", "fr", "es"), maxLength)
            }
            isTextualType && (normalizedName == "theme" || normalizedName.endsWith("_theme")) -> {
                oneOfOrBoundedText(listOf("dark", "light", "system"), maxLength)
            }
            isTextualType && "status" in normalizedName -> {
                oneOfOrBoundedText(listOf("ACTIVE", "INACTIVE", "PENDING"), maxLength)
            }
            // Reached only when no name rule matched, so a vector column named `embedding_id`
            // takes the `_id` branch instead.
            isVectorColumn(column) -> {
                ValueStrategy.RandomVector(resolveVectorDimensions(column))
            }
            normalizedType == "uuid" -> {
                ValueStrategy.RandomUuid
            }
            // Only textual columns that matched no name rule arrive here.
            normalizedType in TEXTUAL_TYPES -> {
                boundedTextStrategy(maxLength)
            }
            normalizedType in INTEGER_TYPES -> {
                ValueStrategy.RandomInt()
            }
            normalizedType in BIGINT_TYPES -> {
                ValueStrategy.RandomLong()
            }
            normalizedType in SMALLINT_TYPES -> {
                ValueStrategy.RandomInt(0, 32000)
            }
            normalizedType in BOOLEAN_TYPES -> {
                ValueStrategy.RandomBoolean
            }
            normalizedType in TIMESTAMP_TYPES -> {
                ValueStrategy.RandomTimestamp()
            }
            normalizedType == "date" -> {
                ValueStrategy.RandomTimestamp()
            }
            // Numeric and decimal columns get integers up to 100000, and float types get longs in
            // the same range.
            normalizedType in NUMERIC_TYPES -> {
                ValueStrategy.RandomInt(0, 100000)
            }
            normalizedType in FLOAT_TYPES -> {
                ValueStrategy.RandomLong(0, 100000)
            }
            normalizedType in JSON_TYPES -> {
                ValueStrategy.RandomJson()
            }
            normalizedType == "bytea" -> {
                // `bytea` uses a cap of 20 instead of the usual 50.
                boundedTextStrategy(maxLength, defaultMaxLength = 20)
            }
            normalizedType == "array" || normalizedType.endsWith("[]") -> {
                ValueStrategy.RandomJson("[\"item_%d\"]")
            }
            else -> {
                // Unrecognised types fall back to text capped at 50 characters.
                boundedTextStrategy(maxLength)
            }
        }
    }

    companion object {
        private const val DEFAULT_RANDOM_TEXT_MAX_LENGTH = 50
        private const val MIN_RANDOM_TEXT_LENGTH = 1
        private const val VECTOR_UDT_NAME = "vector"
        private const val DEFAULT_VECTOR_DIMENSIONS = 3

        private val TEXTUAL_TYPES = setOf("text", "character varying", "varchar", "character", "char", "bpchar")
        private val BOOLEAN_TYPES = setOf("boolean", "bool")
        private val INTEGER_TYPES = setOf("integer", "int4")
        private val BIGINT_TYPES = setOf("bigint", "int8")
        private val SMALLINT_TYPES = setOf("smallint", "int2")
        private val TIMESTAMP_TYPES = setOf("timestamp without time zone", "timestamp with time zone")
        private val NUMERIC_TYPES = setOf("numeric", "decimal")
        private val FLOAT_TYPES = setOf("real", "float4", "double precision", "float8")
        private val JSON_TYPES = setOf("jsonb", "json")
        /**
         * Captures the digits in a type such as `vector(1536)`.
         */
        private val VECTOR_DIMENSIONS_PATTERN = Regex("""vector\((\d+)\)""", RegexOption.IGNORE_CASE)

        // Single-quoted SQL string literals. A doubled quote ('') is an escaped quote inside.
        private val SQL_SINGLE_QUOTED_LITERAL = Regex("'((?:''|[^'])*)'")
        /**
         * The word boundary keeps names ending in IN, such as `MIN(` or `JOIN(`, from counting as
         * an IN list.
         */
        private val CHECK_IN_PATTERN = Regex("""\bIN\s*\(""", RegexOption.IGNORE_CASE)
        /**
         * Has no IGNORE_CASE because it only scans the uppercased definition. `\(+` accepts one or
         * more parentheses before ARRAY.
         */
        private val CHECK_ANY_ARRAY_PATTERN = Regex("""\bANY\s*\(+ARRAY""")

        /**
         * Returns the values of the first qualifying CHECK constraint on exactly this one column,
         * or an empty list. For example, `((status)::text = ANY ((ARRAY['a'::character varying,
         * 'b'::character varying])::text[]))` yields [a, b].
         */
        fun enumValuesFromCheckConstraints(
            normalizedColumnName: String,
            constraints: List<ConstraintInfo>
        ): List<String> = constraints.asSequence()
            .filter { it.type.equals("CHECK", ignoreCase = true) }
            // Compare case-insensitively.
            .filter {
                it.columns.size == 1 && it.columns[0].equals(normalizedColumnName, ignoreCase = true)
            }
            .mapNotNull { it.definition }
            .mapNotNull { definition ->
                val normalizedDefinitionForScan = definition.uppercase(Locale.US)
                // Only enum-style CHECK expressions qualify; reject numeric-range or other boolean logic.
                // PostgreSQL prints a varchar list as "= ANY ((ARRAY[...])::text[])", a text list
                // with one parenthesis less.
                val isEnumLike = CHECK_ANY_ARRAY_PATTERN.containsMatchIn(normalizedDefinitionForScan) ||
                    CHECK_IN_PATTERN.containsMatchIn(normalizedDefinitionForScan)
                if (!isEnumLike) {
                    null
                } else {
                    // Unescapes doubled quotes (`'it''s'` becomes `it's`), then drops blank and
                    // duplicate values.
                    val values = SQL_SINGLE_QUOTED_LITERAL.findAll(definition)
                        .map { it.groupValues[1].replace("''", "'") }
                        .filter { it.isNotBlank() }
                        .distinct()
                        .toList()
                    // Returning null makes `mapNotNull` skip this constraint and try the next one.
                    values.takeIf { it.isNotEmpty() }
                }
            }
            .firstOrNull()
            .orEmpty()

        /**
         * A column counts as a vector when the type, UDT name or formatted type equals "vector",
         * or when the formatted type starts with "vector(".
         */
        fun isVectorColumn(column: ColumnInfo): Boolean {
            val normalizedType = column.dataType.lowercase(Locale.ROOT)
            val normalizedUdtName = column.udtName?.lowercase(Locale.ROOT)
            val normalizedFormattedType = column.formattedDataType?.lowercase(Locale.ROOT)

            return normalizedType == VECTOR_UDT_NAME ||
                normalizedUdtName == VECTOR_UDT_NAME ||
                normalizedFormattedType == VECTOR_UDT_NAME ||
                (normalizedFormattedType?.startsWith("vector(") == true)
        }

        /**
         * `vector(1536)` gives 1536. A missing, zero or unparsable count, including digits too
         * large for an Int, gives 3.
         */
        fun resolveVectorDimensions(column: ColumnInfo): Int {
            val dimensions = column.formattedDataType
                ?.lowercase(Locale.ROOT)
                ?.let { VECTOR_DIMENSIONS_PATTERN.find(it)?.groupValues?.getOrNull(1)?.toIntOrNull() }
            return dimensions?.takeIf { it > 0 } ?: DEFAULT_VECTOR_DIMENSIONS
        }

        /**
         * A null `maxLength` gives `RandomText(1, default)`. Otherwise the length is clamped: 200
         * becomes 50, 0 or a negative value becomes 1, and 10 stays 10.
         */
        fun boundedTextStrategy(
            maxLength: Int?,
            defaultMaxLength: Int = DEFAULT_RANDOM_TEXT_MAX_LENGTH
        ): ValueStrategy {
            if (maxLength == null) {
                return ValueStrategy.RandomText(MIN_RANDOM_TEXT_LENGTH, defaultMaxLength)
            }

            val boundedMaxLength = maxLength.coerceIn(MIN_RANDOM_TEXT_LENGTH, defaultMaxLength)
            return ValueStrategy.RandomText(MIN_RANDOM_TEXT_LENGTH, boundedMaxLength)
        }

        /**
         * Keeps only the values that fit the column. With `maxLength` 5, dark/light/system becomes
         * dark and light. With `maxLength` 3 nothing fits, so the result is `RandomText(1, 3)`.
         */
        fun oneOfOrBoundedText(values: List<String>, maxLength: Int?): ValueStrategy {
            if (maxLength == null) {
                return ValueStrategy.OneOf(values)
            }

            val fittingValues = values.filter { it.length <= maxLength }
            return if (fittingValues.isNotEmpty()) {
                ValueStrategy.OneOf(fittingValues)
            } else {
                boundedTextStrategy(maxLength)
            }
        }
    }
}
