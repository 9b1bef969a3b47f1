/*
 * Column metadata; length, UDT name and formatted type default to null when absent.
 */
package com.altatix.query.optimizer.model

data class ColumnInfo(
    val name: String,
    val dataType: String,
    val isNullable: Boolean,
    val defaultValue: String?,
    val ordinalPosition: Int,
    val maxLength: Int? = null,
    val udtName: String? = null,
    val formattedDataType: String? = null
)
