/*
 * Declares a translation from one source snippet to a list of strings.
 */
package com.altatix.query.optimizer.api

interface ExposedSqlNormalizer {
    fun translate(sourceSnippet: String): List<String>
}
