/*
 * Declares checking one SQL string and reporting a SqlValidationStatus.
 */
package com.altatix.query.optimizer.api

interface SqlValidator {
    fun validate(sql: String): SqlValidationStatus
}
