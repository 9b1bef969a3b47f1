/*
 * Runs PostgresQueryExecutionAnalyzer against the shared test database. A 50-row table is created
 * before each test and dropped after it. The first test checks that `analyze` returns raw EXPLAIN
 * output with actual timings and buffer counts, plus a parsed tree, planning time, execution time
 * and total cost. It also checks that a DELETE run through `analyze` leaves all rows in place. The
 * second test checks that a failing statement is rethrown and appended to two log files, and that
 * DDL is refused.
 */
package com.altatix.query.optimizer.execution

import com.altatix.query.optimizer.TestDatabase
import java.nio.file.Files
import java.nio.file.Paths
import java.util.UUID
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class PostgresQueryExecutionAnalyzerTest {
    private val analyzer = PostgresQueryExecutionAnalyzer(TestDatabase.context)

    @BeforeEach
    fun createTable() = TestDatabase.execute(
        "DROP TABLE IF EXISTS qo_test_plan",
        "CREATE TABLE qo_test_plan (id integer PRIMARY KEY, name text)",
        "INSERT INTO qo_test_plan SELECT g, 'n' || g FROM generate_series(1, 50) g",
    )

    @AfterEach
    fun dropTable() = TestDatabase.execute("DROP TABLE IF EXISTS qo_test_plan")

    @Test
    fun `captures the plan and its timings, and rolls the statement back`() {
        val plan = analyzer.analyze("SELECT * FROM qo_test_plan WHERE name = 'n7'")
        assertTrue("Seq Scan on qo_test_plan" in plan.rawOutput)
        assertTrue("actual time=" in plan.rawOutput && "Buffers:" in plan.rawOutput)
        assertNotNull(plan.planTree)
        assertNotNull(plan.planningTime)
        assertNotNull(plan.executionTime)
        assertNotNull(plan.totalCost)

        // The count still being 50 shows that the statement's changes are not kept.
        analyzer.analyze("DELETE FROM qo_test_plan")
        assertEquals(listOf("50"), TestDatabase.values("SELECT count(*) FROM qo_test_plan"))
    }

    @Test
    fun `a failing statement is logged to the bug files and rethrown, DDL is refused`() {
        // The column name is random and absent, so the search in the logs matches this run's entry
        // and not an earlier one.
        val marker = "missing_${UUID.randomUUID().toString().take(8)}"
        assertFailsWith<Exception> { analyzer.analyze("SELECT * FROM qo_test_plan WHERE $marker = 1") }
        // Both paths are relative to the working directory, and both files are expected to hold
        // the entry.
        listOf("optimizer-bugs.md", "core/module-query-optimizer/optimizer-bugs.md").forEach { path ->
            val log = Files.readString(Paths.get(path))
            assertTrue(log.startsWith("# Optimizer Bugs"))
            assertTrue("WHERE $marker = 1" in log && "PSQLException" in log)
        }
        // Lower-case DDL is refused too.
        assertFailsWith<IllegalArgumentException> { analyzer.analyze("drop table qo_test_plan") }
    }
}
