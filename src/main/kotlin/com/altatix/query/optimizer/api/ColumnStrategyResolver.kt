package com.altatix.query.optimizer.api

import com.altatix.query.optimizer.model.ColumnInfo
import com.altatix.query.optimizer.model.ConstraintInfo
import com.altatix.query.optimizer.model.ValueStrategy

/**
 * Resolves an optional explicit value strategy for a specific column.
 */
interface ColumnStrategyResolver {

    /**
     * Returns an explicit value strategy for the given column, or null if
     * there is none.
     */
    fun resolve(
        column: ColumnInfo,
        constraints: List<ConstraintInfo> = emptyList()
    ): ValueStrategy?
}
