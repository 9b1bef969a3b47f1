package com.altatix.query.optimizer.interpreter

/** Internal representation of the LLM's analysis response. */
internal data class CliLlmAnalysisResponse(
  val efficient: Boolean = false,
  val efficiencyScore: Int = 0,
  val summary: String = "",
  val bottlenecks: List<CliLlmBottleneckResponse> = emptyList(),
  val suggestions: List<CliLlmSuggestionResponse> = emptyList(),
)
