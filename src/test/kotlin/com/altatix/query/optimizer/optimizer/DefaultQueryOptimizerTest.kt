/*
 * Builds DefaultQueryOptimizer from the real schema analyzer, dummy data generator and execution
 * analyzer on the test database. The interpreter over ClaudeAgent is the default, and an optional
 * resolver can pick an interpreter per table. Two tables are recreated before each test and
 * dropped after it. The first test analyzes one query on generated rows. The second runs a
 * repository request and checks that the reports are grouped per table, with a failed EXPLAIN and
 * a failed interpreter each recorded in their method's report instead of stopping the run.
 */
package com.altatix.query.optimizer.optimizer

import com.altatix.query.optimizer.TestDatabase
import com.altatix.query.optimizer.data.PostgresDummyDataGenerator
import com.altatix.query.optimizer.execution.PostgresQueryExecutionAnalyzer
import com.altatix.query.optimizer.interpreter.ClaudeAgent
import com.altatix.query.optimizer.interpreter.CodexAgent
import com.altatix.query.optimizer.interpreter.LocalAgentQueryPlanInterpreter
import com.altatix.query.optimizer.model.DummyDataConfig
import com.altatix.query.optimizer.model.OptimizationRequest
import com.altatix.query.optimizer.model.RepositoryAuditContext
import com.altatix.query.optimizer.model.RepositoryAuditMethod
import com.altatix.query.optimizer.model.RepositoryAuditRepository
import com.altatix.query.optimizer.model.RepositoryOptimizationRequest
import com.altatix.query.optimizer.model.TableDataConfig
import com.altatix.query.optimizer.schema.PostgresSchemaAnalyzer
import com.altatix.utility.command.Command
import com.altatix.utility.command.CommandExecutor
import com.altatix.utility.command.CommandResult
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class DefaultQueryOptimizerTest {
    private val schemaAnalyzer = PostgresSchemaAnalyzer(TestDatabase.context)
    private val claude = LocalAgentQueryPlanInterpreter(ClaudeAgent())
    private val codex = LocalAgentQueryPlanInterpreter(CodexAgent())

    /**
     * With no resolver, every query is interpreted by `claude`.
     */
    private fun optimizer(resolver: ((String) -> LocalAgentQueryPlanInterpreter?)? = null) = DefaultQueryOptimizer(
        schemaAnalyzer,
        PostgresDummyDataGenerator(TestDatabase.context, schemaAnalyzer),
        PostgresQueryExecutionAnalyzer(TestDatabase.context),
        claude,
        resolver,
    )

    @BeforeEach
    fun createTables() = TestDatabase.execute(
        "DROP TABLE IF EXISTS qo_test_a, qo_test_b",
        "CREATE TABLE qo_test_a (id uuid PRIMARY KEY, email varchar(255) NOT NULL)",
        "CREATE TABLE qo_test_b (id uuid PRIMARY KEY, total bigint NOT NULL)",
    )

    @AfterEach
    fun dropTables() = TestDatabase.execute("DROP TABLE IF EXISTS qo_test_a, qo_test_b")

    @Test
    fun `one query is analyzed with dummy data and schema context`() = runBlocking {
        // 500 rows are generated for qo_test_a. None of them has email 'x', so the plan shows zero
        // rows returned and all 500 removed by the filter.
        val analysis = optimizer().analyze(
            OptimizationRequest(
                query = "SELECT * FROM qo_test_a WHERE email = 'x'",
                tableNames = listOf("qo_test_a"),
                populateDummyData = true,
                dummyDataConfig = DummyDataConfig(listOf(TableDataConfig("qo_test_a", 500))),
            ),
        )

        assertEquals("qo_test_a", analysis.schema!!.tables.single().tableName)
        assertTrue("rows=0 loops=1" in analysis.executionPlan.rawOutput && "Rows Removed by Filter: 500" in analysis.executionPlan.rawOutput)
        assertEquals("CREATE INDEX ON qo_test_a (email);", analysis.suggestions.single().suggestedSql)
    }

    /**
     * Each audit method here has return type Unit, no parameters, one SQL string and a one-line
     * snippet.
     */
    private fun method(name: String, sql: String) = RepositoryAuditMethod(name, "Unit", emptyList(), listOf(sql), "fun $name()")

    @Test
    fun `a repository request tops tables up and reports each table, failures included`() = runBlocking {
        // The executor reports exit code 1 with a message on stderr for every command, so no
        // process is started.
        val failingCodex = LocalAgentQueryPlanInterpreter(
            CodexAgent(object : CommandExecutor {
                override suspend fun execute(command: Command) = CommandResult(1, "", "codex: not logged in")
            }),
        )
        // The total of 3 counts the methods across both repositories, and the B repository is
        // listed first.
        val context = RepositoryAuditContext(
            listOf(
                RepositoryAuditRepository("app.BRepository", "qo_test_b", "B.kt", listOf(method("big", "SELECT * FROM qo_test_b WHERE qo_test_b.total > ?"))),
                RepositoryAuditRepository(
                    "app.ARepository", "qo_test_a", "A.kt",
                    listOf(method("find", "SELECT * FROM qo_test_a WHERE qo_test_a.email = ?"), method("broken", "SELECT nope FROM qo_test_a")),
                ),
            ),
            3,
        )
        val schema = schemaAnalyzer.analyze(listOf("qo_test_a", "qo_test_b"))
        // qo_test_b goes to the failing interpreter, and every other table goes to `codex`.
        val resolver: (String) -> LocalAgentQueryPlanInterpreter? = { table -> if (table == "qo_test_b") failingCodex else codex }

        val reports = optimizer(resolver).analyze(RepositoryOptimizationRequest(context, schema))

        // qo_test_a comes first even though the context lists the B repository first.
        assertEquals(listOf("qo_test_a", "qo_test_b"), reports.map { it.tableName })
        // The test inserted no rows, yet qo_test_b holds 11000 afterwards, so the repository path
        // fills tables itself.
        assertEquals(listOf("11000"), TestDatabase.values("SELECT count(*) FROM qo_test_b"))
        val (find, broken) = reports[0].methods
        // `repository` holds the class name without its package, and `sql` keeps the unbound
        // placeholder.
        assertEquals("ARepository" to "SELECT * FROM qo_test_a WHERE qo_test_a.email = ?", find.repository to find.sql)
        // The analyzed query has the placeholder replaced with a value for the email column.
        assertTrue("qo_test_a.email = 'user@example.com'" in find.analysis.query)
        assertEquals("CREATE INDEX ON qo_test_a (email);", find.analysis.suggestions.single().suggestedSql)
        // `nope` is not a column of qo_test_a. The EXPLAIN failure is recorded in the plan output
        // and the report is still produced.
        assertTrue(broken.analysis.executionPlan.rawOutput.startsWith("EXPLAIN ANALYZE failed"))
        // When the interpreter fails, the score is 0 and the summary carries the CLI error, while
        // the execution plan is still kept.
        val failed = reports[1].methods.single().analysis
        assertEquals(0, failed.efficiencyScore)
        assertTrue(failed.summary.startsWith("LLM interpretation failed: codex CLI exited with code 1"))
        assertTrue("Seq Scan on qo_test_b" in failed.executionPlan.rawOutput)
    }
}
