/*
 * Connects to a local Postgres database and loads and audits repository query inventories. It then
 * snapshots every database schema and passes both to an optimizer, which produces table reports
 * that are written as Markdown under the workspace root. The `run` method does this in a fixed
 * order: reject arguments, resolve the workspace and key, load inventories (running a Gradle task
 * first if none exist), audit them, build the schema, then analyze. Analysis either streams one
 * callback per table or returns all tables at once, depending on `supportsStreamingReports`.
 * Subclasses must supply the plan interpreter and may override the key rules, file names,
 * bootstrap task and report grouping.
 */
package com.altatix.query.optimizer.runner

import com.altatix.database.config.DatabaseConfig
import com.altatix.database.runtime.DatabaseContext
import com.altatix.logging.logger
import com.altatix.query.optimizer.api.QueryPlanInterpreter
import com.altatix.query.optimizer.api.ReportRenderer
import com.altatix.query.optimizer.api.RepositoryAuditor
import com.altatix.query.optimizer.api.SchemaAnalyzer
import com.altatix.query.optimizer.data.PostgresDummyDataGenerator
import com.altatix.query.optimizer.execution.DefaultExposedSqlNormalizerFactory
import com.altatix.query.optimizer.execution.PostgresExplainSqlValidator
import com.altatix.query.optimizer.execution.PostgresQueryExecutionAnalyzer
import com.altatix.query.optimizer.model.DatabaseSchema
import com.altatix.query.optimizer.model.RepositoryAuditContext
import com.altatix.query.optimizer.model.RepositoryOptimizationRequest
import com.altatix.query.optimizer.model.RepositoryQueryInventory
import com.altatix.query.optimizer.model.TableReport
import com.altatix.query.optimizer.model.TableSchema
import com.altatix.query.optimizer.optimizer.DefaultQueryOptimizer
import com.altatix.query.optimizer.schema.PostgresSchemaAnalyzer
import com.altatix.utility.command.Command
import com.altatix.utility.command.CommandExecutor
import com.altatix.utility.command.DefaultCommandExecutor
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.slf4j.Logger

/**
 * Canonical AI-driven runner. The project-specific runner only plugs in the AI
 * provider and any project-specific workspace hooks.
 */
abstract class AbstractQueryOptimizerRunner {
    companion object {
        private val logger: Logger = logger(AbstractQueryOptimizerRunner::class)
        private const val CLAUDE_API_KEY_ENV = "CLAUDE_API_KEY"
        private const val WORKSPACE_ROOT_PROPERTY = "query.optimizer.workspaceRoot"
        private const val OUTPUT_FILE_NAME = "query-optimization-report.md"
        private const val INVENTORY_BOOTSTRAP_TASK = ":core:module-query-optimizer:module-impl:prepareRepositoryQueryInventories"
        /**
         * 10 * 60 * 1000 = 600000 ms, so the Gradle bootstrap gets ten minutes.
         */
        private const val INVENTORY_BOOTSTRAP_TIMEOUT_MS = 10 * 60 * 1000L
    }

    private val reportRenderer: ReportRenderer = MarkdownReportRenderer()
    /**
     * Runs the Gradle bootstrap command when no inventories are found.
     */
    internal val commandExecutor: CommandExecutor = DefaultCommandExecutor()

    fun run(args: Array<String>) {
        // All configuration comes from the environment variable and the workspace system property,
        // so any argument fails fast here.
        require(args.isEmpty()) {
            "${this::class.simpleName} does not accept CLI arguments. Set ${apiKeyEnvironmentVariable()} and rerun."
        }

        // A default-constructed auditor is used only to resolve the root from the property named
        // by `workspaceRootProperty`.
        val workspaceRoot = DefaultRepositoryAuditor().resolveWorkspaceRoot(workspaceRootProperty())
        // Resolved before any database or Gradle work, so a missing required key stops the run
        // early.
        val apiKey = resolveApiKey()
        // Fixed local connection settings; this one context is shared by the SQL validator, schema
        // analyzer, execution analyzer and dummy data generator.
        val databaseContext =
            DatabaseContext
                .Builder(
                    DatabaseConfig(
                        host = "localhost",
                        databaseName = "localhost",
                        user = "local",
                        secretUser = "local",
                        secretPassword = "local",
                        port = 5432,
                    ),
                ).build()
        // Unlike the auditor above, this one validates normalized SQL against the live database
        // through the shared context.
        val repositoryAuditor =
            DefaultRepositoryAuditor(
                sqlNormalizerFactory =
                    DefaultExposedSqlNormalizerFactory(
                        PostgresExplainSqlValidator(databaseContext),
                    ),
            )
        // May run Gradle and then reload if the first load finds nothing.
        val inventories = loadRepositoryInventories(repositoryAuditor, workspaceRoot)
        inventories.forEach { inventory -> logger.info("$inventory") }
        val context = repositoryAuditor.audit(inventories, workspaceRoot)
        logger.info("$context")

        // Create database schema of the whole schema
        val schemaAnalyzer = PostgresSchemaAnalyzer(db = databaseContext)
        val executionAnalyzer = PostgresQueryExecutionAnalyzer(db = databaseContext)
        val defaultInterpreter = createQueryPlanInterpreter(apiKey)
        // Null unless a subclass overrides it, in which case the optimizer gets a per-key
        // interpreter lookup alongside the default.
        val interpreterResolver = createTableQueryPlanInterpreterResolver(apiKey)
        val dummyDataGenerator = PostgresDummyDataGenerator(databaseContext, schemaAnalyzer)
        val queryOptimizer =
            DefaultQueryOptimizer(
                schemaAnalyzer,
                dummyDataGenerator,
                executionAnalyzer,
                defaultInterpreter,
                interpreterResolver,
            )
        // Covers every discovered schema, not just the tables the audit touched.
        val schema = analyzeDatabaseSchema(schemaAnalyzer)
        println(schema)
        val optimizationRequest =
            RepositoryOptimizationRequest(
                context = context,
                fullSchema = schema,
            )

        // In streaming mode `buildReports` receives a one-element list per table, so a subclass
        // enabling it controls the per-table file name there.
        if (supportsStreamingReports()) {
            // Atomic so the callback lambda can add to a total held outside `runBlocking`.
            val writtenReports = AtomicInteger(0)
            runBlocking {
                queryOptimizer.analyzeByTable(optimizationRequest) { tableReport ->
                    val reports = buildReports(listOf(tableReport))
                    val written = writeReports(reports, context, workspaceRoot)
                    writtenReports.addAndGet(written)
                }
            }
            if (writtenReports.get() == 0) {
                println("No reports generated because no tables were analyzed.")
            }
            // Returning here keeps the non-streaming analysis below from running a second time.
            return
        }

        val result =
            runBlocking {
                queryOptimizer.analyze(optimizationRequest)
            }
        val reports = buildReports(result)
        val writtenReports = writeReports(reports, context, workspaceRoot)
        // With the default `buildReports` this is never zero, since one output is returned even
        // for an empty table list; only an override returning an empty list reaches the message.
        if (writtenReports == 0) {
            println("No reports generated because no tables were analyzed.")
        }
    }

    protected abstract fun createQueryPlanInterpreter(apiKey: String?): QueryPlanInterpreter

    protected open fun createTableQueryPlanInterpreterResolver(apiKey: String?): ((String) -> QueryPlanInterpreter)? = null

    /**
     * When false, a missing or blank key is passed to the interpreter factories as null instead of
     * failing.
     */
    protected open fun requiresApiKey(): Boolean = true

    protected open fun apiKeyEnvironmentVariable(): String = CLAUDE_API_KEY_ENV

    protected open fun workspaceRootProperty(): String = WORKSPACE_ROOT_PROPERTY

    protected open fun outputFileName(): String = OUTPUT_FILE_NAME

    /**
     * Groups every table into a single output named by `outputFileName`.
     */
    protected open fun buildReports(tables: List<TableReport>): List<ReportOutput> =
        listOf(ReportOutput(fileName = outputFileName(), tables = tables))

    protected open fun supportsStreamingReports(): Boolean = false

    data class ReportOutput(
        val fileName: String,
        val tables: List<TableReport>,
    )

    private fun resolveApiKey(): String? {
        /**
         * Blank values count as unset, so a variable holding only spaces yields null.
         */
        val apiKey = System.getenv(apiKeyEnvironmentVariable())?.takeIf(String::isNotBlank)
        if (requiresApiKey()) {
            require(apiKey != null) { "Missing required environment variable: ${apiKeyEnvironmentVariable()}" }
        }
        return apiKey
    }

    private fun loadRepositoryInventories(
        repositoryAuditor: RepositoryAuditor,
        workspaceRoot: Path,
    ) : List<RepositoryQueryInventory> {
        val inventories = repositoryAuditor.loadRepositoryInventories(workspaceRoot)
        // Bootstrapping runs only when the first load is empty; the second load's result is
        // returned as is, even if still empty.
        if (inventories.isNotEmpty()) {
            return inventories
        }

        bootstrapRepositoryInventories(workspaceRoot)
        return repositoryAuditor.loadRepositoryInventories(workspaceRoot)
    }

    private fun bootstrapRepositoryInventories(workspaceRoot: Path) {
        val gradleWrapper = workspaceRoot.resolve("gradlew")
        // Prefers the workspace's own wrapper script, otherwise relies on `gradle` being on the
        // PATH.
        val wrapperCommand = if (Files.exists(gradleWrapper)) gradleWrapper.toAbsolutePath().toString() else "gradle"

        // `-p` points Gradle at the workspace root regardless of the current directory; plain,
        // quiet console output keeps the captured output readable in the error message.
        val command = Command(
            listOf(
                wrapperCommand,
                "-p",
                workspaceRoot.toAbsolutePath().toString(),
                inventoryBootstrapTask(),
                "--console=plain",
                "--quiet",
            ),
            timeoutMs = INVENTORY_BOOTSTRAP_TIMEOUT_MS
        )

        val result = runBlocking { commandExecutor.execute(command) }
        // A nonzero exit aborts the run with the captured output attached, so no audit happens on
        // a failed bootstrap.
        if (result.exitCode != 0) {
            throw IllegalStateException(
                "Failed to generate repository inventories via '${inventoryBootstrapTask()}'. Exit code: ${result.exitCode}. Output:\n${result.output}",
            )
        }
    }

    protected open fun inventoryBootstrapTask(): String = INVENTORY_BOOTSTRAP_TASK

    private fun writeReports(
        reports: List<ReportOutput>,
        context: RepositoryAuditContext,
        workspaceRoot: Path,
    ): Int {
        var written = 0
        reports.forEach { report ->
            val markdown = reportRenderer.render(report.tables, context)
            // File names resolve against the workspace root and may contain subdirectories, which
            // are created on the next line.
            val outputFile = workspaceRoot.resolve(report.fileName)
            outputFile.parent?.let { Files.createDirectories(it) }
            // Existing files are replaced, since `writeString` with default options creates or
            // truncates.
            Files.writeString(outputFile, markdown)
            println("Report written to $outputFile")
            written += 1
        }
        return written
    }

    private fun analyzeDatabaseSchema(analyzer: SchemaAnalyzer): DatabaseSchema {
        // Merges the tables from each discovered schema and sorts by schema then table name, so
        // `app.z` comes before `public.a`.
        val tables =
            analyzer.discoverSchemaNames()
                .flatMap { schemaName ->
                    analyzer.analyze(schemaName = schemaName).tables
                }
                .sortedWith(compareBy<TableSchema>({ it.schemaName }, { it.tableName }))
        return DatabaseSchema(tables = tables)
    }
}
