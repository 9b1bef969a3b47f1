/*
 * SQL validation outcomes; NoopSqlValidator always returns SKIPPED.
 */
package com.altatix.query.optimizer.api

enum class SqlValidationStatus {
    VALID,
    INVALID,
    SKIPPED
}
