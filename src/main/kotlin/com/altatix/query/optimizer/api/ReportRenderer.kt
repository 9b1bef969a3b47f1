/*
 * Declares rendering table reports with a repository audit context into one string.
 */
package com.altatix.query.optimizer.api

import com.altatix.query.optimizer.model.RepositoryAuditContext
import com.altatix.query.optimizer.model.TableReport

interface ReportRenderer {
    fun render(tables: List<TableReport>, context: RepositoryAuditContext): String
}
