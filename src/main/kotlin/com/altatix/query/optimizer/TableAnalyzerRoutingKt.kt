/*
 * Builds the routing key from the trimmed, lowercased text after the last dot, or unknown when
 * that text is blank.
 */
@file:JvmName("TableAnalyzerRoutingKt")

package com.altatix.query.optimizer

fun normalizeTableKey(tableName: String): String =
    tableName
        .trim()
        .lowercase()
        .substringAfterLast('.')
        .ifBlank { "unknown" }
