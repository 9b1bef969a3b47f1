/*
 * Validator that checks nothing and reports every SQL string as SKIPPED.
 */
package com.altatix.query.optimizer.api

object NoopSqlValidator : SqlValidator {
    override fun validate(sql: String): SqlValidationStatus {
        return SqlValidationStatus.SKIPPED
    }
}
