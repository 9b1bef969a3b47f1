/*
 * Carries an optional string-keyed stored query plus SQL statements; both default empty.
 */
package com.altatix.query.optimizer.execution

internal data class TranslationResult(
    val storedQuery: Pair<String, QueryExpression>? = null,
    val sqlStatements: List<String> = emptyList(),
)
