/*
 * One audited repository: source file, methods, and table name when known.
 */
package com.altatix.query.optimizer.model

data class RepositoryAuditRepository(
    val qualifiedName: String,
    val tableName: String?,
    val sourceFile: String,
    val methods: List<RepositoryAuditMethod>,
)
