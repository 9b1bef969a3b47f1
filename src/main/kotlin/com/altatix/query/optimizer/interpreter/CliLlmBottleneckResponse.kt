/*
 * Holds one bottleneck from the LLM reply; every field has a default, and severity starts as INFO.
 */
package com.altatix.query.optimizer.interpreter

internal data class CliLlmBottleneckResponse(
  val nodeType: String = "",
  val description: String = "",
  val severity: String = "INFO",
  val timeMs: Double? = null,
  val suggestion: String = "",
)
