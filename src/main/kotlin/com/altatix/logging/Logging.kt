package com.altatix.logging

import kotlin.reflect.KClass
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Marker for classes that log through the [info] and [warn] extensions, under their own class name.
 */
interface Logging

fun logger(type: KClass<*>): Logger = LoggerFactory.getLogger(type.java)

/**
 * The message is built only when the level is enabled.
 */
inline fun Logging.info(message: () -> String) {
    val log = logger(this::class)
    if (log.isInfoEnabled) log.info(message())
}

inline fun Logging.warn(message: () -> String) {
    val log = logger(this::class)
    if (log.isWarnEnabled) log.warn(message())
}
