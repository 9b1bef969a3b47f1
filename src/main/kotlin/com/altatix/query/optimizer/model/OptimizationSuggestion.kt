/*
 * Describes one proposed change by type and severity, with a rationale and optional SQL and impact
 * estimate.
 */
package com.altatix.query.optimizer.model

data class OptimizationSuggestion(
    val type: SuggestionType,
    val severity: SeverityLevel,
    val description: String,
    val rationale: String,
    val suggestedSql: String?,
    val estimatedImpact: String?
)
