/*
 * Holds one bottleneck: node type, description, severity, nullable time in milliseconds,
 * suggestion.
 */
package com.altatix.query.optimizer.model

data class Bottleneck(
    val nodeType: String,
    val description: String,
    val severity: SeverityLevel,
    val timeMs: Double?,
    val suggestion: String
)
