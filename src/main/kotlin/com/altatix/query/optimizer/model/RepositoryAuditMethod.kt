/*
 * One repository method's signature, normalized SQL statements and source excerpt.
 */
package com.altatix.query.optimizer.model

data class RepositoryAuditMethod(
    val name: String,
    val returnType: String,
    val parameters: List<RepositoryParameterInfo>,
    val normalizedSql: List<String>,
    val sourceSnippet: String,
)
