/*
 * Declares two suspending analyses: one for a single optimization request yielding a
 * QueryAnalysis, one for a repository request yielding per-table reports.
 */
package com.altatix.query.optimizer.api

import com.altatix.query.optimizer.model.OptimizationRequest
import com.altatix.query.optimizer.model.QueryAnalysis
import com.altatix.query.optimizer.model.RepositoryOptimizationRequest
import com.altatix.query.optimizer.model.TableReport

interface QueryOptimizer {
    suspend fun analyze(request: OptimizationRequest): QueryAnalysis

    suspend fun analyze(request: RepositoryOptimizationRequest): List<TableReport>
}
