/*
 * Holds one method parameter's name and its type as text.
 */
package com.altatix.query.optimizer.model

data class RepositoryParameterInfo(
    val name: String,
    val type: String
)
