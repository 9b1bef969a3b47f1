/*
 * Checks the order in which HeuristicColumnStrategyResolver picks a value strategy: a CHECK list
 * of allowed values first, then the column's name, then its type, with random text last.
 */
package com.altatix.query.optimizer.data

import com.altatix.query.optimizer.model.ColumnInfo
import com.altatix.query.optimizer.model.ConstraintInfo
import com.altatix.query.optimizer.model.ValueStrategy
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

class HeuristicColumnStrategyResolverTest {
    private val resolver = HeuristicColumnStrategyResolver()

    private fun column(name: String, type: String, maxLength: Int? = null, nullable: Boolean = true, formatted: String? = null) =
        ColumnInfo(name, type, nullable, null, 1, maxLength, formattedDataType = formatted)

    /**
     * Builds a CHECK constraint on one column with the given definition text.
     */
    private fun check(column: String, definition: String) = ConstraintInfo("c", "CHECK", listOf(column), definition)

    @Test
    fun `CHECK lists win, in either form PostgreSQL prints them, and respect the length`() {
        // PostgreSQL prints an IN list as = ANY over an array, with varchar values cast through
        // text; both this and the plain text form below are read.
        val varcharList = check("state", "CHECK (((state)::text = ANY ((ARRAY['NEW'::character varying, 'PAID'::character varying])::text[])))")
        val textList = check("state", "CHECK ((state = ANY (ARRAY['it''s'::text, 'LONGER'::text])))")

        assertEquals(ValueStrategy.OneOf(listOf("NEW", "PAID")), resolver.resolve(column("state", "character varying", 16), listOf(varcharList)))
        // The doubled quote is read as one quote, and LONGER is left out because it is longer than
        // the column's 5 characters.
        assertEquals(ValueStrategy.OneOf(listOf("it's")), resolver.resolve(column("state", "text", 5), listOf(textList)))
        // A CHECK that lists no values gives no list, so the integer type decides.
        assertEquals(
            ValueStrategy.RandomInt(),
            resolver.resolve(column("state", "integer"), listOf(check("state", "CHECK ((state > 0))"))),
        )
    }

    @Test
    fun `names come before types, and types before the text fallback`() {
        assertEquals(ValueStrategy.RandomBoolean, resolver.resolve(column("deleted_at", "boolean"), emptyList()))
        // deleted_at gives Null as a timestamp, while as a boolean the type gives a random
        // boolean.
        assertEquals(ValueStrategy.Null, resolver.resolve(column("deleted_at", "timestamp with time zone"), emptyList()))
        assertEquals(ValueStrategy.RandomEmail, resolver.resolve(column("email", "character varying", 255), emptyList()))
        // A length of 5 is too short for the email strategy, so text bounded by that length is
        // used.
        assertEquals(ValueStrategy.RandomText(1, 5), resolver.resolve(column("email", "character varying", 5), emptyList()))
        assertEquals(ValueStrategy.RandomLong(), resolver.resolve(column("owner_id", "bigint"), emptyList()))
        assertEquals(ValueStrategy.RandomLong(), resolver.resolve(column("id", "bigint"), emptyList()))
        assertEquals(ValueStrategy.RandomUuid, resolver.resolve(column("id", "uuid"), emptyList()))
        assertEquals(ValueStrategy.OneOf(listOf("en", "fr", "es")), resolver.resolve(column("language", "text"), emptyList()))
        // For a USER-DEFINED type the dimension comes from the formatted type, vector(8) giving 8.
        assertEquals(ValueStrategy.RandomVector(8), resolver.resolve(column("embedding", "USER-DEFINED", formatted = "vector(8)"), emptyList()))
        assertEquals(ValueStrategy.RandomText(1, 50), resolver.resolve(column("unknown", "tsvector"), emptyList()))
    }
}
