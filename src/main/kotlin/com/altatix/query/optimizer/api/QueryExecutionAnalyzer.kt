/*
 * Declares turning a query string into an ExecutionPlan.
 */
package com.altatix.query.optimizer.api

import com.altatix.query.optimizer.model.ExecutionPlan

interface QueryExecutionAnalyzer {
    fun analyze(query: String): ExecutionPlan
}
