/*
 * Declares a suspending step that turns a query and its ExecutionPlan into a QueryAnalysis; the
 * schema may be null.
 */
package com.altatix.query.optimizer.api

import com.altatix.query.optimizer.model.DatabaseSchema
import com.altatix.query.optimizer.model.ExecutionPlan
import com.altatix.query.optimizer.model.QueryAnalysis

interface QueryPlanInterpreter {

    suspend fun interpret(
        query: String,
        executionPlan: ExecutionPlan,
        schema: DatabaseSchema?
    ): QueryAnalysis
}
