/*
 * Runs PostgresSchemaAnalyzer against the shared test database. Each test recreates qo_test_schema
 * with a uuid key, a length-limited varchar under a CHECK, a jsonb column, a text column with a
 * default and a two-column index, then drops it again. The tests check the reported columns,
 * indexes and constraints, and that names which are not plain identifiers are refused.
 */
package com.altatix.query.optimizer.schema

import com.altatix.query.optimizer.TestDatabase
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class PostgresSchemaAnalyzerTest {
    private val analyzer = PostgresSchemaAnalyzer(TestDatabase.context)

    @BeforeEach
    fun createTable() {
        // Dropping first lets a table left behind by an aborted run not break the CREATE.
        TestDatabase.execute(
            "DROP TABLE IF EXISTS qo_test_schema",
            """CREATE TABLE qo_test_schema (
                 id uuid PRIMARY KEY,
                 code varchar(10) NOT NULL CHECK (code IN ('A', 'B')),
                 payload jsonb,
                 note text DEFAULT 'x'
               )""",
            "CREATE INDEX qo_test_schema_code_note_idx ON qo_test_schema (note, code)",
        )
    }

    @AfterEach
    fun dropTable() = TestDatabase.execute("DROP TABLE IF EXISTS qo_test_schema")

    @Test
    fun `reads columns, indexes and constraints of a table`() {
        assertTrue("public" in analyzer.discoverSchemaNames())
        val table = analyzer.analyze(listOf("qo_test_schema")).tables.single()

        val code = table.columns.single { it.name == "code" }
        // Columns are expected in table definition order.
        assertEquals(listOf("id", "code", "payload", "note"), table.columns.map { it.name })
        // PostgreSQL reports varchar under its standard name "character varying"; NOT NULL gives
        // false.
        assertEquals(Triple("character varying", 10, false), Triple(code.dataType, code.maxLength, code.isNullable))
        assertEquals("character varying(10)", code.formattedDataType)
        assertEquals("jsonb", table.columns.single { it.name == "payload" }.udtName)
        // PostgreSQL stores the default as an expression with an explicit cast.
        assertEquals("'x'::text", table.columns.single { it.name == "note" }.defaultValue)

        val index = table.indexes.single { it.name == "qo_test_schema_code_note_idx" }
        assertEquals(listOf("note", "code"), index.columns)
        // The primary key creates an index that PostgreSQL names table_pkey.
        assertTrue(table.indexes.single { it.name == "qo_test_schema_pkey" }.isPrimary)

        val check = table.constraints.single { it.type == "CHECK" }
        assertEquals(listOf("code"), check.columns)
        // PostgreSQL rewrites IN ('A', 'B') as = ANY (ARRAY[...]); orEmpty turns a null definition
        // into a failed assertion instead of an exception.
        assertTrue("ARRAY['A'" in check.definition.orEmpty())
        assertEquals(listOf("id"), table.constraints.single { it.type == "PRIMARY KEY" }.columns)
    }

    @Test
    fun `refuses identifiers that are not plain names`() {
        // Both a table name carrying a statement separator and a dotted schema name must be
        // refused before any SQL runs.
        assertFailsWith<IllegalArgumentException> { analyzer.analyze(listOf("qo_test_schema; DROP TABLE x")) }
        assertFailsWith<IllegalArgumentException> { analyzer.analyze(schemaName = "public.x") }
    }
}
