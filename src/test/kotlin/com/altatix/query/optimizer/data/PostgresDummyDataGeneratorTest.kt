/*
 * Runs PostgresDummyDataGenerator against the test database, on a table created before and dropped
 * after each test. The tests check that populate fills rows within the table's constraints and
 * configured strategies, and that it uses a table in another schema when the config names one.
 * They also check that generateSql splits rows into batched INSERT statements that cleanup can
 * undo, and that generateSqlFromInventory builds SQL from compile-time column metadata alone.
 */
package com.altatix.query.optimizer.data

import com.altatix.query.optimizer.TestDatabase
import com.altatix.query.optimizer.model.DummyDataConfig
import com.altatix.query.optimizer.model.TableColumnInventory
import com.altatix.query.optimizer.model.TableColumnMeta
import com.altatix.query.optimizer.model.TableDataConfig
import com.altatix.query.optimizer.model.TableInventoryEntry
import com.altatix.query.optimizer.model.ValueStrategy
import com.altatix.query.optimizer.schema.PostgresSchemaAnalyzer
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class PostgresDummyDataGeneratorTest {
    /**
     * Describes a table that no test creates, so the inventory path must produce SQL without the
     * table existing in the database.
     */
    private val inventory = TableColumnInventory(
        modulePath = ":app",
        tables = listOf(
            TableInventoryEntry(
                tableName = "qo_test_compiled",
                objectName = "Compiled",
                packageName = "com.example",
                columns = listOf(
                    TableColumnMeta("id", "uuid", "uuid", isNullable = false, hasDefault = false, isUnique = true),
                    TableColumnMeta("settings", "jsonb", "jsonb", isNullable = false, hasDefault = false, isUnique = false),
                ),
            ),
        ),
    )
    private val generator = PostgresDummyDataGenerator(
        TestDatabase.context,
        PostgresSchemaAnalyzer(TestDatabase.context),
        tableColumnInventory = inventory,
    )

    @BeforeEach
    fun createTable() {
        // Dropping first clears a table left by an earlier run. The columns combine a CHECK list,
        // a UNIQUE column, jsonb, a nullable timestamp and a text column for a configured
        // strategy.
        TestDatabase.execute(
            "DROP TABLE IF EXISTS qo_test_dummy",
            """CREATE TABLE qo_test_dummy (
                 id uuid PRIMARY KEY,
                 email varchar(255) NOT NULL UNIQUE,
                 status varchar(16) NOT NULL CHECK (status IN ('NEW', 'DONE')),
                 attributes jsonb NOT NULL,
                 amount bigint NOT NULL,
                 created_at timestamptz NOT NULL,
                 deleted_at timestamptz,
                 kind text NOT NULL
               )""",
        )
    }

    @AfterEach
    fun dropTable() = TestDatabase.execute("DROP TABLE IF EXISTS qo_test_dummy")

    /**
     * kind is forced to the single value gold, and batchSize 100 sets how generateSql splits rows.
     */
    private fun config(rowCount: Int) = DummyDataConfig(
        tables = listOf(
            TableDataConfig("qo_test_dummy", rowCount, columnStrategies = mapOf("kind" to ValueStrategy.OneOf(listOf("gold")))),
        ),
        batchSize = 100,
    )

    @Test
    fun `populate fills a table by its constraints, names and configured strategies`() {
        val result = generator.populate(config(250))

        assertEquals(mapOf("qo_test_dummy" to 250), result.tablesPopulated)
        assertEquals(listOf("250"), TestDatabase.values("SELECT count(*) FROM qo_test_dummy"))
        // Every status must come from the CHECK list.
        assertTrue(TestDatabase.values("SELECT DISTINCT status FROM qo_test_dummy").all { it in setOf("NEW", "DONE") })
        assertEquals(listOf("gold"), TestDatabase.values("SELECT DISTINCT kind FROM qo_test_dummy"))
        // The nullable deleted_at is left null in every row.
        assertEquals(listOf("0"), TestDatabase.values("SELECT count(*) FROM qo_test_dummy WHERE deleted_at IS NOT NULL"))
    }

    @Test
    fun `populate takes the configured schema's table and refuses a schema name that is no identifier`() {
        TestDatabase.execute(
            "DROP SCHEMA IF EXISTS qo_test_sales CASCADE",
            "CREATE SCHEMA qo_test_sales",
            "CREATE TABLE qo_test_sales.qo_test_dummy (id integer PRIMARY KEY, note text NOT NULL)",
        )
        // The schema is dropped in finally, so a failed assertion does not leave it behind.
        try {
            val result = generator.populate(DummyDataConfig(listOf(TableDataConfig("qo_test_dummy", 20, "qo_test_sales"))))

            assertEquals(mapOf("qo_test_dummy" to 20), result.tablesPopulated)
            assertEquals(listOf("20"), TestDatabase.values("SELECT count(*) FROM qo_test_sales.qo_test_dummy"))
            assertFailsWith<IllegalArgumentException> {
                // A schema name with a space is no identifier and throws IllegalArgumentException.
                generator.populate(DummyDataConfig(listOf(TableDataConfig("qo_test_dummy", 1, "sales data"))))
            }
        } finally {
            TestDatabase.execute("DROP SCHEMA qo_test_sales CASCADE")
        }
    }

    @Test
    fun `generated SQL inserts in batches and cleanup empties the table`() {
        val statements = generator.generateSql(config(250))

        // 250 rows at 100 per batch give three statements.
        assertEquals(3, statements.size)
        // Each statement names the table with its public schema and lists the columns in table
        // order.
        assertTrue(statements.all { it.startsWith("INSERT INTO public.qo_test_dummy (id, email, status,") })
        // jsonb values carry an explicit cast.
        assertTrue("::jsonb" in statements.first())
        TestDatabase.execute(*statements.toTypedArray())
        assertEquals(listOf("250"), TestDatabase.values("SELECT count(*) FROM qo_test_dummy"))

        // cleanup empties the table but leaves it in place, since the count query still succeeds.
        generator.cleanup(listOf("qo_test_dummy"))
        assertEquals(listOf("0"), TestDatabase.values("SELECT count(*) FROM qo_test_dummy"))
    }

    @Test
    fun `inventory SQL comes from the compile-time columns`() {
        val statements = generator.generateSqlFromInventory(
            DummyDataConfig(listOf(TableDataConfig("qo_test_compiled", 3), TableDataConfig("qo_test_unknown", 3))),
        )

        // qo_test_unknown is not in the inventory and yields no statement, so only one remains.
        val statement = statements.single()
        assertTrue(statement.startsWith("INSERT INTO public.qo_test_compiled (id, settings)\nVALUES\n"))
        // Each of the three rows gets a generated JSON object for the jsonb settings column.
        assertEquals(3, Regex("""'\{"key": "value_\d"\}'::jsonb""").findAll(statement).count())
        // A generator built without an inventory throws IllegalStateException instead of building
        // SQL.
        assertFailsWith<IllegalStateException> {
            PostgresDummyDataGenerator(TestDatabase.context, PostgresSchemaAnalyzer(TestDatabase.context))
                .generateSqlFromInventory(config(1))
        }
    }
}
