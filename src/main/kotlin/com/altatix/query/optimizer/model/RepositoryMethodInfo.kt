/*
 * Describes one repository method: its signature, annotations and optional line number.
 */
package com.altatix.query.optimizer.model

data class RepositoryMethodInfo(
    val name: String,
    val returnType: String,
    val lineNumber: Int?,
    val annotations: List<String>,
    val parameters: List<RepositoryParameterInfo>
)
