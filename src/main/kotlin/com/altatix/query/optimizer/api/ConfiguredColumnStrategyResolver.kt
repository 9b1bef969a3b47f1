/*
 * Serves per-column strategy overrides from a fixed map keyed by column name, built either
 * directly or from a table configuration.
 */
package com.altatix.query.optimizer.api

import com.altatix.query.optimizer.model.ColumnInfo
import com.altatix.query.optimizer.model.ConstraintInfo
import com.altatix.query.optimizer.model.TableDataConfig
import com.altatix.query.optimizer.model.ValueStrategy

/**
 * Simple map-backed resolver for column-specific strategy overrides.
 */
class ConfiguredColumnStrategyResolver(
    private val columnStrategies: Map<String, ValueStrategy>
) : ColumnStrategyResolver {

    constructor(config: TableDataConfig) : this(config.columnStrategies)

    /**
     * Matches on column.name only and ignores constraints; an unmapped name yields null.
     */
    override fun resolve(
        column: ColumnInfo,
        constraints: List<ConstraintInfo>
    ): ValueStrategy? = columnStrategies[column.name]
}
