package com.altatix.query.optimizer.model

import java.time.Duration
import java.time.Instant

/**
 * Strategy for generating column values.
 * Each sealed subclass represents a different pattern for synthetic data generation.
 *
 * - [RandomText] - Generates random text strings
 * - [RandomInt] - Generates random integers
 * - [RandomLong] - Generates random longs
 * - [RandomUuid] - Generates random UUID strings
 * - [RandomTimestamp] - Generates random timestamps within a range
 * - [RandomBoolean] - Generates true/false randomly
 * - [Sequence] - Generates sequential values
 * - [OneOf] - Picks randomly from a list of values
 * - [Null] - Always returns null
 * - [RandomEmail] - Generates random email addresses
 * - [RandomJson] - Generates random JSON strings
 * - [RandomVector] - Generates random vector arrays
 */
sealed interface ValueStrategy {

    /** Generates random text strings. */
    data class RandomText(val minLength: Int = 5, val maxLength: Int = 50) : ValueStrategy

    /** Generates random integers. */
    data class RandomInt(val min: Int = 0, val max: Int = 1_000_000) : ValueStrategy

    /** Generates random longs. */
    data class RandomLong(val min: Long = 0L, val max: Long = 1_000_000_000L) : ValueStrategy

    /** Generates random UUID strings. */
    data object RandomUuid : ValueStrategy

    /** Generates random timestamps within [from, to]. */
    data class RandomTimestamp(
        val from: Instant = Instant.now().minus(Duration.ofDays(365)),
        val to: Instant = Instant.now(),
    ) : ValueStrategy

    /** Generates true/false randomly. */
    data object RandomBoolean : ValueStrategy

    /** Generates sequential values starting from [start]. */
    data class Sequence(val start: Long = 1L) : ValueStrategy

    /** Picks randomly from a provided list of values. */
    data class OneOf(val values: List<Any>) : ValueStrategy

    /** Always returns null. */
    data object Null : ValueStrategy

    /** Generates random email addresses. */
    data object RandomEmail : ValueStrategy

    /** Generates random JSON strings using the provided template. */
    data class RandomJson(
        /** Template for the generated JSON, with a %d placeholder. */
        val template: String = """{"key": "value_%d"}""",
    ) : ValueStrategy

    /**
     * Generates random vector arrays.
     */
    data class RandomVector(
        /** Number of dimensions in the vector. */
        val dimensions: Int = 3,
        /** Minimum value for each dimension. */
        val min: Float = -1.0f,
        /** Maximum value for each dimension. */
        val max: Float = 1.0f,
    ) : ValueStrategy
}
