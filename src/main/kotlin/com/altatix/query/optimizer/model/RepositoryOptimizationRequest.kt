/*
 * Pairs a repository audit context with the full database schema.
 */
package com.altatix.query.optimizer.model

data class RepositoryOptimizationRequest(
    val context: RepositoryAuditContext,
    val fullSchema: DatabaseSchema
)
