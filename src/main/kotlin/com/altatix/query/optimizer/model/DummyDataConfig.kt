/*
 * Carries per-table configurations, with defaults of 10000 rows, batches of 1000, and no cleaning.
 */
package com.altatix.query.optimizer.model

public data class DummyDataConfig(
    val tables: List<TableDataConfig>,
    val defaultRowCount: Int = 10000,
    val batchSize: Int = 1000,
    val cleanBeforeInsert: Boolean = false
)
