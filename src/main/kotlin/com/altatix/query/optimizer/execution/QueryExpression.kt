/*
 * Holds one query's parts as text; its mutable lists and nullable vars let later steps add clauses
 * in place.
 */
package com.altatix.query.optimizer.execution

internal data class QueryExpression(
    val fromRef: String,
    var selectClause: String?,
    val joins: MutableList<JoinExpression> = mutableListOf(),
    val whereClauses: MutableList<String> = mutableListOf(),
    val orderByClauses: MutableList<String> = mutableListOf(),
    var limit: String? = null,
    var offset: String? = null,
)
