/*
 * Has the same fields as CliLlmAnalysisResponse, but its lists hold LlmBottleneckResponse and
 * LlmSuggestionResponse; every field has a default.
 */
package com.altatix.query.optimizer.interpreter

internal data class LlmAnalysisResponse(
  val efficient: Boolean = false,
  val efficiencyScore: Int = 0,
  val summary: String = "",
  val bottlenecks: List<LlmBottleneckResponse> = emptyList(),
  val suggestions: List<LlmSuggestionResponse> = emptyList(),
)
