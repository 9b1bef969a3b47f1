/*
 * Declares one suspending call that returns a string answer for a prompt.
 */
package com.altatix.query.optimizer.api

interface LocalAgent {
    suspend fun ask(prompt: String): String
}
