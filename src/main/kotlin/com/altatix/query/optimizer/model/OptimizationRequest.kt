/*
 * Carries a query for optimization; by default it skips dummy data but includes schema context.
 */
package com.altatix.query.optimizer.model

data class OptimizationRequest(
    val query: String,
    val tableNames: List<String>? = null,
    val populateDummyData: Boolean = false,
    val dummyDataConfig: DummyDataConfig? = null,
    val includeSchemaContext: Boolean = true
)
