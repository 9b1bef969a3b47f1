/*
 * Reports the rows inserted under each string key, their total, and elapsed milliseconds.
 */
package com.altatix.query.optimizer.model

public data class DummyDataResult(
    val tablesPopulated: Map<String, Int>,
    val totalRowsInserted: Int,
    val durationMs: Long
)
