/*
 * Three severity levels, declared in order INFO, WARNING, CRITICAL.
 */
package com.altatix.query.optimizer.model

enum class SeverityLevel {
    INFO,
    WARNING,
    CRITICAL
}
