/*
 * Turns camel case into lower snake case, so that createdAt becomes created_at.
 */
package com.altatix.query.optimizer.execution

import java.util.Locale

internal fun camelToSnake(value: String): String {
    return value.replace(Regex("([a-z0-9])([A-Z])"), "$1_$2").lowercase(Locale.ROOT)
}
