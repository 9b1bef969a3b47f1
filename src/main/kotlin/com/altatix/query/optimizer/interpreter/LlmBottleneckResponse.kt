/*
 * Holds one bottleneck entry from the model's JSON reply, with a default for every field.
 */
package com.altatix.query.optimizer.interpreter

internal data class LlmBottleneckResponse(
    val nodeType: String = "",
    val description: String = "",
    val severity: String = "INFO",
    val timeMs: Double? = null,
    val suggestion: String = "",
)
