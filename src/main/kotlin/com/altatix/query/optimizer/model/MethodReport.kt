/*
 * Ties a repository method's name, signature and source snippet to its SQL and QueryAnalysis.
 */
package com.altatix.query.optimizer.model

data class MethodReport(
    val methodName: String,
    val repository: String,
    val signature: String,
    val sourceSnippet: String,
    val sql: String,
    val analysis: QueryAnalysis
)
