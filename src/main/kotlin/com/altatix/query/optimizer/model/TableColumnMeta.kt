package com.altatix.query.optimizer.model

/**
 * Column metadata for a table in the inventory.
 *
 * [postgresType] is the PostgreSQL type name (e.g. "character varying", "jsonb", "uuid").
 * [maxLength] is the VARCHAR length, if any.
 */
data class TableColumnMeta(
    val columnName: String,
    val exposedType: String,
    val postgresType: String,
    val isNullable: Boolean,
    val hasDefault: Boolean,
    val isUnique: Boolean,
    val maxLength: Int? = null,
) {
    /**
     * Maps to ColumnInfo. udtName is set only for json and jsonb. formattedDataType is set only for a
     * varchar with a length: maxLength 255 gives "character varying(255)". Any other type or a
     * null length leaves both null.
     */
    fun toColumnInfo(ordinalPosition: Int): ColumnInfo =
        ColumnInfo(
            name = columnName,
            dataType = postgresType,
            isNullable = isNullable,
            defaultValue = if (hasDefault) COMPILE_TIME_DEFAULT_MARKER else null,
            ordinalPosition = ordinalPosition,
            maxLength = maxLength,
            udtName = if (postgresType == "jsonb" || postgresType == "json") postgresType else null,
            formattedDataType =
                if (maxLength != null && postgresType == "character varying") {
                    "character varying($maxLength)"
                } else {
                    null
                },
        )

    companion object {
        /**
         * Sentinel value used as `ColumnInfo.defaultValue` to indicate that this column has
         * a compile-time default.
         */
        const val COMPILE_TIME_DEFAULT_MARKER = "<<compile-time-default>>"
    }
}
