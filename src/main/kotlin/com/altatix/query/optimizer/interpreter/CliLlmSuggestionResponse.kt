/*
 * Holds one suggestion from the LLM reply; every field has a default, and suggestedSql and
 * estimatedImpact may be null.
 */
package com.altatix.query.optimizer.interpreter

internal data class CliLlmSuggestionResponse(
  val type: String = "",
  val severity: String = "INFO",
  val description: String = "",
  val rationale: String = "",
  val suggestedSql: String? = null,
  val estimatedImpact: String? = null,
)
