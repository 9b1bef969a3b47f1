/*
 * Analyzes SQL queries by capturing an execution plan and passing it to a plan interpreter, either
 * for one request or for every repository method in a codebase. For one request, optional schema
 * lookup and dummy data population come first, then the plan is captured and interpreted. For a
 * repository request, each normalized SQL statement becomes one pending entry grouped by table.
 * Tables below the row threshold are topped up with dummy rows before any plan is taken. The
 * tables and their methods are then analyzed concurrently on the IO dispatcher, with plan and
 * interpretation failures turned into fallback results rather than thrown.
 */
package com.altatix.query.optimizer.optimizer

import com.altatix.query.optimizer.api.DummyDataGenerator
import com.altatix.query.optimizer.api.ExecutableSqlPreparer
import com.altatix.query.optimizer.api.QueryExecutionAnalyzer
import com.altatix.query.optimizer.api.QueryOptimizer
import com.altatix.query.optimizer.api.QueryPlanInterpreter
import com.altatix.query.optimizer.api.SchemaAnalyzer
import com.altatix.query.optimizer.execution.DefaultExecutableSqlPreparer
import com.altatix.query.optimizer.model.DatabaseSchema
import com.altatix.query.optimizer.model.DummyDataConfig
import com.altatix.query.optimizer.model.ExecutionPlan
import com.altatix.query.optimizer.model.MethodReport
import com.altatix.query.optimizer.model.OptimizationRequest
import com.altatix.query.optimizer.model.QueryAnalysis
import com.altatix.query.optimizer.model.RepositoryAuditMethod
import com.altatix.query.optimizer.model.RepositoryOptimizationRequest
import com.altatix.query.optimizer.model.TableDataConfig
import com.altatix.query.optimizer.model.TableReport
import com.altatix.query.optimizer.model.TableSchema
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * The optional resolver picks an interpreter per table name; when it is absent or returns null,
 * the constructor's queryPlanInterpreter is used.
 */
public class DefaultQueryOptimizer(
    private val schemaAnalyzer: SchemaAnalyzer,
    private val dummyDataGenerator: DummyDataGenerator,
    private val queryExecutionAnalyzer: QueryExecutionAnalyzer,
    private val queryPlanInterpreter: QueryPlanInterpreter,
    private val tableQueryPlanInterpreterResolver: ((String) -> QueryPlanInterpreter?)? = null,
) : QueryOptimizer {
    /**
     * Created here rather than injected; it builds the column type index, executable SQL and
     * referenced-table lists for the repository path.
     */
    private val sqlPreparer: ExecutableSqlPreparer = DefaultExecutableSqlPreparer()
    public companion object {
        private const val DEFAULT_SCHEMA_NAME = "public"
        private const val UNKNOWN_TABLE_NAME = "unknown"
        // Each analyzed table is topped up to this many estimated rows; it is also passed as the
        // generator's default row count.
        private const val MINIMUM_ROWS_FOR_EXPLAIN = 11000L
        private const val DUMMY_DATA_BATCH_SIZE = 5_000
    }

    /**
     * Unlike the repository path, failures from the schema analyzer, generator, plan capture or
     * interpreter propagate to the caller here.
     */
    override suspend fun analyze(request: OptimizationRequest): QueryAnalysis {
        val schema = if (request.includeSchemaContext) {
            schemaAnalyzer.analyze(request.tableNames)
        } else {
            null
        }

        val dummyDataConfig = request.dummyDataConfig

        // Population runs only when the flag is set and a config is supplied; the flag alone does
        // nothing.
        if (request.populateDummyData && dummyDataConfig != null) {
            dummyDataGenerator.populate(dummyDataConfig)
        }

        val executionPlan = queryExecutionAnalyzer.analyze(request.query)

        return queryPlanInterpreter.interpret(
            query = request.query,
            executionPlan = executionPlan,
            schema = schema
        )
    }

    override suspend fun analyze(request: RepositoryOptimizationRequest): List<TableReport> {
        // Synchronized because the callback is invoked from coroutines running in parallel on the
        // IO dispatcher; the final sort makes the order independent of completion order.
        val reports = Collections.synchronizedList(mutableListOf<TableReport>())

        analyzeByTable(request) { report ->
            reports.add(report)
        }

        return reports.sortedBy { it.tableName }
    }

    /**
     * Calls onTableReport once per table group, possibly from several threads at once. It returns
     * only after every table finishes, and a failure in one launch cancels the rest.
     */
    public suspend fun analyzeByTable(
        request: RepositoryOptimizationRequest,
        onTableReport: suspend (TableReport) -> Unit,
    ) {
        val tableGroups = buildPendingTableGroups(request)
        // Dummy data is inserted to completion before any launch, so every captured plan sees the
        // topped-up tables.
        populateRepositoryDummyData(tableGroups.keys, request.fullSchema)

        coroutineScope {
            tableGroups.forEach { (tableName, methods) ->
                launch(Dispatchers.IO) {
                    onTableReport(analyzeTable(tableName, methods))
                }
            }
        }
    }

    /**
     * Builds one entry per normalized SQL statement, so a method with two statements yields two
     * entries. The repository's table name takes precedence over the name extracted from SQL, and
     * "unknown" is the last resort. The linked map keeps first-seen table order.
     */
    private fun buildPendingTableGroups(
        request: RepositoryOptimizationRequest,
    ): Map<String, List<PendingMethodAnalysis>> {
        // Computed once per request and reused for every statement's executable rewrite.
        val columnTypes = sqlPreparer.buildColumnTypeIndex(request.fullSchema)
        val tableGroups = linkedMapOf<String, MutableList<PendingMethodAnalysis>>()

        request.context.repositories.forEach { repository ->
            repository.methods.forEach { method ->
                method.normalizedSql.forEach { sql ->
                    val tableName = repository.tableName
                        ?: sqlPreparer.extractTableFromSql(sql)
                        ?: UNKNOWN_TABLE_NAME

                    // For example, a qualified name "a.b.UserRepository" is stored as
                    // "UserRepository".
                    tableGroups.getOrPut(tableName, ::mutableListOf).add(
                        PendingMethodAnalysis(
                            methodName = method.name,
                            repository = repository.qualifiedName.substringAfterLast('.'),
                            signature = renderSignature(method),
                            sourceSnippet = method.sourceSnippet,
                            sql = sql,
                            executableSql = sqlPreparer.makeExecutable(sql, columnTypes),
                            querySchema = referencedSchema(request.fullSchema, sql),
                        ),
                    )
                }
            }
        }

        return tableGroups
    }

    /**
     * The interpreter is resolved once per table. awaitAll returns results in the order of
     * methods, so reports keep input order despite parallel execution.
     */
    internal suspend fun analyzeTable(
        tableName: String,
        methods: List<PendingMethodAnalysis>,
    ): TableReport {
        val tableQueryPlanInterpreter = tableQueryPlanInterpreterResolver?.invoke(tableName)
            ?: queryPlanInterpreter

        return coroutineScope {
            val methodReports = methods.map { pending ->
                async(Dispatchers.IO) {
                    analyzeMethod(pending, tableQueryPlanInterpreter)
                }
            }.awaitAll()

            TableReport(
                tableName = tableName,
                methods = methodReports,
            )
        }
    }

    internal suspend fun analyzeMethod(
        pending: PendingMethodAnalysis,
        queryPlanInterpreter: QueryPlanInterpreter,
    ): MethodReport {
        val analysis = safeInterpretation(
            executableSql = pending.executableSql,
            querySchema = pending.querySchema,
            queryPlanInterpreter = queryPlanInterpreter,
        )

        return MethodReport(
            methodName = pending.methodName,
            repository = pending.repository,
            signature = pending.signature,
            sourceSnippet = pending.sourceSnippet,
            sql = pending.sql,
            analysis = analysis,
        )
    }

    /**
     * Uses two independent fallbacks. A failed plan capture yields a plan holding only the error
     * text with null metrics, and that plan is still sent to the interpreter. A failed
     * interpretation yields a non-efficient analysis with score 0 that keeps the plan and schema.
     */
    private suspend fun safeInterpretation(
        executableSql: String,
        querySchema: DatabaseSchema,
        queryPlanInterpreter: QueryPlanInterpreter,
    ): QueryAnalysis {
        val plan = try {
            queryExecutionAnalyzer.analyze(executableSql)
        } catch (ex: Exception) {
            ExecutionPlan(
                query = executableSql,
                rawOutput = buildString {
                    appendLine("EXPLAIN ANALYZE failed")
                    appendLine("SQL: $executableSql")
                    append("Error: ${ex.message}")
                },
                planTree = null,
                planningTime = null,
                executionTime = null,
                totalCost = null,
            )
        }

        return try {
            queryPlanInterpreter.interpret(
                query = executableSql,
                executionPlan = plan,
                schema = querySchema,
            )
        } catch (ex: Exception) {
            QueryAnalysis(
                query = executableSql,
                isEfficient = false,
                efficiencyScore = 0,
                summary = "LLM interpretation failed: ${ex.message}",
                bottlenecks = emptyList(),
                suggestions = emptyList(),
                executionPlan = plan,
                schema = querySchema,
            )
        }
    }

    /**
     * Narrows the full schema to the tables the statement references, since one name can match
     * tables in several schemas. Deduplication by schema-qualified name keeps a table listed once
     * even if referenced twice.
     */
    private fun referencedSchema(
        fullSchema: DatabaseSchema,
        sql: String,
    ): DatabaseSchema {
        val referencedTables = sqlPreparer.extractReferencedTables(sql)
        val matchedTables = referencedTables.flatMap { tableName ->
            fullSchema.tables(tableName)
        }.distinctBy { table -> "${table.schemaName}.${table.tableName}" }

        return DatabaseSchema(matchedTables)
    }

    /**
     * For a method find with parameter id of type Long returning User, this renders "find(id:
     * Long): User".
     */
    private fun renderSignature(method: RepositoryAuditMethod): String {
        val parameters = method.parameters.joinToString(", ") { parameter ->
            "${parameter.name}: ${parameter.type}"
        }
        return "${method.name}($parameters): ${method.returnType}"
    }

    internal data class PendingMethodAnalysis(
        val methodName: String,
        val repository: String,
        val signature: String,
        val sourceSnippet: String,
        val sql: String,
        val executableSql: String,
        val querySchema: DatabaseSchema,
    )

    /**
     * Group keys such as "orders" and "public.orders" can resolve to the same table, hence
     * deduplication by qualified name. Tables already at or above the threshold produce 0 rows and
     * are dropped. Nothing is called when no table needs rows.
     */
    private fun populateRepositoryDummyData(
        tableNames: Set<String>,
        schema: DatabaseSchema,
    ) {
        val tableConfigs = tableNames
            .asSequence()
            .mapNotNull { tableName ->
                buildMissingRowsConfig(
                    tableName = tableName,
                    schema = schema,
                )
            }
            .distinctBy { "${it.schemaName}.${it.tableName}" }
            .filter { it.rowCount > 0 }
            .toList()

        if (tableConfigs.isEmpty()) {
            return
        }

        dummyDataGenerator.populate(
            DummyDataConfig(
                tables = tableConfigs,
                defaultRowCount = MINIMUM_ROWS_FOR_EXPLAIN.toInt(),
                batchSize = DUMMY_DATA_BATCH_SIZE,
                cleanBeforeInsert = false,
            ),
        )
    }

    /**
     * Returns null for blank names, the "unknown" placeholder, or names not found in the schema.
     */
    private fun buildMissingRowsConfig(
        tableName: String,
        schema: DatabaseSchema,
    ): TableDataConfig? {
        val normalizedTableName = tableName.trim()
        if (normalizedTableName.isBlank() || normalizedTableName.equals(UNKNOWN_TABLE_NAME, ignoreCase = true)) {
            return null
        }

        val tableSchema = resolveTableSchema(normalizedTableName, schema) ?: return null
        // Negative estimates count as zero. For example, 4000 existing rows give 11000 - 4000 =
        // 7000 missing, while 20000 existing rows give 0 and the table is filtered out later.
        val existingRows = tableSchema.estimatedRowCount.coerceAtLeast(0L)
        // Rows still needed to reach the minimum, clamped to the Int range.
        val missingRows = (MINIMUM_ROWS_FOR_EXPLAIN - existingRows)
            .coerceAtLeast(0L)
            .coerceAtMost(Int.MAX_VALUE.toLong())
            .toInt()

        return TableDataConfig(
            tableName = tableSchema.tableName,
            rowCount = missingRows,
            schemaName = tableSchema.schemaName,
        )
    }

    private fun resolveTableSchema(
        tableName: String,
        schema: DatabaseSchema,
    ): TableSchema? {
        // "sales.orders" splits into schema "sales" and table "orders"; for "a.b.c" the schema is
        // "a" and the table "c". Without a dot the schema defaults to "public", but that branch
        // matches by table name across all schemas instead.
        val resolvedSchemaName = tableName.substringBefore('.', DEFAULT_SCHEMA_NAME)
        val resolvedTableName = tableName.substringAfterLast('.')

        return if (tableName.contains('.')) {
            schema.table(resolvedSchemaName, resolvedTableName)
        } else {
            // Prefer the default schema, then the alphabetically first one.
            schema.tables(resolvedTableName)
                .sortedWith(
                    compareBy<TableSchema> { it.schemaName != DEFAULT_SCHEMA_NAME }
                        .thenBy { it.schemaName },
                )
                .firstOrNull()
        }
    }
}
