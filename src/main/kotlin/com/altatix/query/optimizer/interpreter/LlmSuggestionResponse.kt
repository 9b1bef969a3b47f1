/*
 * Holds one optimization suggestion read from the model's JSON; the defaults let a suggestion with
 * missing keys still be read.
 */
package com.altatix.query.optimizer.interpreter

internal data class LlmSuggestionResponse(
  val type: String = "",
  val severity: String = "INFO",
  val description: String = "",
  val rationale: String = "",
  val suggestedSql: String? = null,
  val estimatedImpact: String? = null,
)
