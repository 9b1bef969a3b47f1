/*
 * Fills PostgreSQL tables with generated rows, either by running batched prepared INSERTs or by
 * returning the INSERT text. For each configured table it takes the table from the runtime
 * analyzer, which is queried once per schema, or else from the compile-time inventory. It then
 * picks one value strategy per column: the configured rule first, then the heuristic resolver,
 * then bounded text. Every row and column value comes from generateValue, and JSON and vector
 * columns get an explicit cast, as a placeholder suffix or a literal suffix. All random draws
 * share one seeded generator, so the values depend on the order of calls on an instance.
 */
package com.altatix.query.optimizer.data

import com.altatix.database.runtime.DatabaseContext
import com.altatix.logging.Logging
import com.altatix.logging.info
import com.altatix.logging.warn
import com.altatix.query.optimizer.api.ColumnStrategyResolver
import com.altatix.query.optimizer.api.ConfiguredColumnStrategyResolver
import com.altatix.query.optimizer.api.DummyDataGenerator
import com.altatix.query.optimizer.api.SchemaAnalyzer
import com.altatix.query.optimizer.model.ColumnInfo
import com.altatix.query.optimizer.model.ConstraintInfo
import com.altatix.query.optimizer.model.DatabaseSchema
import com.altatix.query.optimizer.model.DummyDataConfig
import com.altatix.query.optimizer.model.DummyDataResult
import com.altatix.query.optimizer.model.TableColumnInventory
import com.altatix.query.optimizer.model.TableDataConfig
import com.altatix.query.optimizer.model.TableSchema
import com.altatix.query.optimizer.model.ValueStrategy
import com.altatix.query.optimizer.schema.PostgresSchemaAnalyzer
import org.jetbrains.exposed.sql.transactions.TransactionManager
import org.jetbrains.exposed.sql.transactions.transaction
import org.slf4j.Logger
import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.Timestamp
import java.sql.Types
import java.time.Instant
import java.util.Locale
import java.util.UUID
import kotlin.random.Random

/**
 * Generates dummy data for PostgreSQL tables based on schema metadata and user-defined rules.
 */
class PostgresDummyDataGenerator(
    private val db: DatabaseContext,
    private val schemaAnalyzer: SchemaAnalyzer,
    /**
     * Optional compile-time column inventory.
     *
     * Used as a fallback for tables that are not found in the runtime schema,
     * and as the schema source for [generateSqlFromInventory].
     */
    private val tableColumnInventory: TableColumnInventory? = null,
    /**
     * Resolver used to derive value strategies from schema metadata.
     * Defaults to [HeuristicColumnStrategyResolver].
     */
    private val heuristicResolver: ColumnStrategyResolver = HEURISTIC_RESOLVER,
) : DummyDataGenerator, Logging {

    /**
     * The fixed seed makes the text, number, timestamp, boolean and vector sequences repeat for
     * each new instance. RandomUuid does not draw from it, so UUIDs change on every run.
     */
    private val random = Random(42)

    /**
     * Each table is written in its own transaction on db.primary. The result maps table names to
     * the rows the driver reported as inserted.
     */
    override fun populate(config: DummyDataConfig): DummyDataResult {
        val startTime = System.currentTimeMillis()
        val schema = analyzeConfiguredTables(config)

        val perTable = mutableMapOf<String, Int>()

        for (tableConfig in config.tables) {
            // A table found in neither the analyzer result nor the inventory is logged and left
            // out of the result map.
            val tableSchema = resolveTableSchema(schema, tableConfig)
                ?: run {
                    warn { "Table ${tableConfig.tableName} not found in schema or inventory, skipping" }
                    continue
                }

            val inserted = transaction(db.primary) {
                // The raw JDBC connection is taken from the current Exposed transaction, so the
                // DELETE and the prepared batches run in that same transaction.
                val conn = TransactionManager.current().connection.connection as Connection

                // The DELETE runs in the same transaction as the inserts, so a failure while
                // inserting also rolls the delete back. Both names are checked first because they
                // are pasted into the statement text.
                if (config.cleanBeforeInsert) {
                    PostgresSchemaAnalyzer.validateIdentifier(tableConfig.schemaName)
                    PostgresSchemaAnalyzer.validateIdentifier(tableConfig.tableName)
                    conn.createStatement().use { stmt ->
                        stmt.execute("DELETE FROM ${tableConfig.schemaName}.${tableConfig.tableName}")
                    }
                }

                insertRows(conn, tableSchema, tableConfig, config.batchSize)
            }
            // Entries that share a table name but sit in different schemas use the same key, so
            // the later count replaces the earlier one and the total counts only the later one.
            perTable[tableConfig.tableName] = inserted
            info { "Inserted $inserted rows into ${tableConfig.tableName}" }
        }

        val totalRows = perTable.values.sum()
        return DummyDataResult(
            tablesPopulated = perTable,
            totalRowsInserted = totalRows,
            durationMs = System.currentTimeMillis() - startTime,
        )
    }

    /**
     * Unlike populate, an unresolved table is skipped without a warning. Nothing is written, but
     * the analyzer still reads the live schema.
     */
    override fun generateSql(config: DummyDataConfig): List<String> {
        val schema = analyzeConfiguredTables(config)
        val statements = mutableListOf<String>()

        for (tableConfig in config.tables) {
            val tableSchema = resolveTableSchema(schema, tableConfig) ?: continue
            statements.addAll(generateStatementsForTable(tableSchema, tableConfig, config.batchSize))
        }

        return statements
    }

    /**
     * Every DELETE runs in one transaction. An invalid table name throws partway through the list,
     * before its own DELETE runs.
     */
    override fun cleanup(tableNames: List<String>, schemaName: String) {
        PostgresSchemaAnalyzer.validateIdentifier(schemaName)
        transaction(db.primary) {
            val conn = TransactionManager.current().connection.connection as Connection
            for (tableName in tableNames) {
                PostgresSchemaAnalyzer.validateIdentifier(tableName)
                conn.createStatement().use { stmt ->
                    stmt.execute("DELETE FROM $schemaName.$tableName")
                }
                info { "Cleaned up table $schemaName.$tableName" }
            }
        }
    }

    /**
     * Generate SQL using inventory-backed schema.
     */
    fun generateSqlFromInventory(config: DummyDataConfig): List<String> {
        // This path needs the inventory and never asks the analyzer.
        val inventory = tableColumnInventory
            ?: throw IllegalStateException("No TableColumnInventory provided")
        val inventorySchema = inventory.toDatabaseSchema()
        val statements = mutableListOf<String>()
        for (tableConfig in config.tables) {
            // The schema name goes into the INSERT text, so it must be a plain identifier.
            PostgresSchemaAnalyzer.validateIdentifier(tableConfig.schemaName)
            // The match here is exact on the table name, unlike the trimmed, lowercased lookup
            // that resolveTableSchema uses for the inventory.
            val tableSchema = inventorySchema.tables
                .firstOrNull { it.tableName == tableConfig.tableName }
                ?: run {
                    warn { "Table ${tableConfig.tableName} not found in compile-time inventory, skipping" }
                    continue
                }
            statements.addAll(generateStatementsForTable(tableSchema, tableConfig, config.batchSize))
        }
        return statements
    }

    // --- Internal helpers ---

    /**
     * Each schema named in the config is analyzed for its own tables. The analyzer checks the
     * schema and table names, which the INSERT text takes as they are.
     */
    private fun analyzeConfiguredTables(config: DummyDataConfig): DatabaseSchema = DatabaseSchema(
        config.tables.groupBy { it.schemaName }.flatMap { (schemaName, tables) ->
            schemaAnalyzer.analyze(tables.map { it.tableName }, schemaName).tables
        },
    )

    /**
     * Example: a column with no configured rule, for which the heuristic resolver also returns
     * null, becomes random text bounded by column.maxLength.
     */
    private fun resolveStrategy(
        column: ColumnInfo,
        constraints: List<ConstraintInfo>,
        configured: ColumnStrategyResolver,
    ): ValueStrategy {
        return configured.resolve(column, constraints)
            ?: heuristicResolver.resolve(column, constraints)
            ?: HeuristicColumnStrategyResolver.boundedTextStrategy(column.maxLength)
    }

    private fun resolveTableSchema(
        runtimeSchema: DatabaseSchema,
        tableConfig: TableDataConfig,
    ): TableSchema? {
        // The runtime schema is matched by exact schema and table name. The inventory fallback uses
        // the trimmed, lowercased name.
        val runtimeTable = runtimeSchema.tables.firstOrNull {
            it.tableName == tableConfig.tableName && it.schemaName == tableConfig.schemaName
        }
        if (runtimeTable != null) return runtimeTable
        // With no inventory, an unmatched table resolves to null and the caller skips it.
        val inventory = tableColumnInventory ?: return null
        val inventoryTable = inventory.tablesByName[tableConfig.tableName.trim().lowercase()] ?: return null
        info { "Using compile-time inventory for table ${tableConfig.tableName}" }
        // The inventory table takes the configured schema name, which is what the INSERT targets.
        return inventoryTable.toTableSchema(tableConfig.schemaName)
    }

    private fun generateStatementsForTable(
        tableSchema: TableSchema,
        tableConfig: TableDataConfig,
        batchSize: Int,
    ): List<String> {
        val columns = tableSchema.columns
        val configuredResolver = ConfiguredColumnStrategyResolver(tableConfig)
        // Strategies are resolved once per table, and their index follows the column order, which
        // generateValue relies on.
        val strategies = columns.map { col ->
            resolveStrategy(col, tableSchema.constraints, configuredResolver)
        }

        val columnNames = columns.joinToString(", ") { it.name }
        val statements = mutableListOf<String>()

        // Example: with rowCount 250 and batchSize 100, the batches cover rows 0 to 99, 100 to 199
        // and 200 to 249, giving three statements. A rowCount of 0 yields none, and a batchSize
        // that is not positive makes step throw.
        for (batchStart in 0 until tableConfig.rowCount step batchSize) {
            val batchEnd = minOf(batchStart + batchSize, tableConfig.rowCount)
            val valueRows = (batchStart until batchEnd).joinToString(",\n  ") { rowIndex ->
                val values = columns.mapIndexed { colIndex, column ->
                    val value = generateValue(strategies[colIndex], rowIndex)
                    // Passing the column lets JSON and vector literals carry their cast.
                    formatSqlLiteral(value, column)
                }
                "(${values.joinToString(", ")})"
            }

            // ON CONFLICT DO NOTHING makes rows that clash with a unique or primary key constraint
            // be dropped silently rather than abort the statement.
            statements.add(
                "INSERT INTO ${tableConfig.schemaName}.${tableConfig.tableName} ($columnNames)\nVALUES\n  $valueRows\nON CONFLICT DO NOTHING;",
            )
        }

        return statements
    }

    private fun insertRows(
        conn: Connection,
        tableSchema: TableSchema,
        config: TableDataConfig,
        batchSize: Int,
    ): Int {
        val columns = tableSchema.columns
        val configuredResolver = ConfiguredColumnStrategyResolver(config)
        val strategies = columns.map { col ->
            resolveStrategy(col, tableSchema.constraints, configuredResolver)
        }

        val columnNames = columns.joinToString(", ") { it.name }
        // Placeholders carry the same casts as the literal path, so string parameters can bind to
        // json, jsonb or vector columns.
        val placeholders = columns.joinToString(", ") { column -> placeholderForColumn(column) }
        val sql =
            "INSERT INTO ${config.schemaName}.${config.tableName} ($columnNames) VALUES ($placeholders) ON CONFLICT DO NOTHING"

        var totalInserted = 0

        conn.prepareStatement(sql).use { ps ->
            for (rowIndex in 0 until config.rowCount) {
                for (colIndex in columns.indices) {
                    val value = generateValue(strategies[colIndex], rowIndex)
                    setStatementValue(ps, colIndex + 1, value)
                }
                ps.addBatch()

                // Example: with batchSize 100 and rowCount 250, batches are sent after rows 100
                // and 200, and the final executeBatch sends the last 50. A batchSize of 0 throws
                // on the modulo as soon as any row exists.
                if ((rowIndex + 1) % batchSize == 0) {
                    val results = ps.executeBatch()
                    // Rows skipped by ON CONFLICT report 0 and are not counted. A driver that
                    // reports Statement.SUCCESS_NO_INFO is not counted either.
                    totalInserted += results.count { it > 0 }
                }
            }

            // This sends the remainder. When rowCount is a multiple of batchSize the batch is
            // empty and adds nothing.
            val results = ps.executeBatch()
            totalInserted += results.count { it > 0 }
        }

        return totalInserted
    }

    private fun generateValue(strategy: ValueStrategy, rowIndex: Int): Any? {
        // Only Sequence, RandomEmail and RandomJson use rowIndex. The other strategies draw from
        // the shared random generator, apart from RandomUuid.
        return when (strategy) {
            is ValueStrategy.RandomText -> {
                // The bounds are inclusive through the +1. nextInt needs maxLength to be at least
                // minLength, or it throws.
                val len = random.nextInt(strategy.minLength, strategy.maxLength + 1)
                buildString(len) {
                    repeat(len) { append(ALPHANUMERIC[random.nextInt(ALPHANUMERIC.length)]) }
                }
            }

            is ValueStrategy.RandomInt -> random.nextInt(strategy.min, strategy.max + 1)
            is ValueStrategy.RandomLong -> random.nextLong(strategy.min, strategy.max + 1)
            is ValueStrategy.RandomUuid -> UUID.randomUUID()
            is ValueStrategy.RandomTimestamp -> {
                val fromMs = strategy.from.toEpochMilli()
                val toMs = strategy.to.toEpochMilli()
                val rangeMs = toMs - fromMs
                // A range that is empty or reversed always yields from. Otherwise the value is
                // uniform over [from, to) at millisecond precision.
                if (rangeMs <= 0) {
                    strategy.from
                } else {
                    Instant.ofEpochMilli(fromMs + random.nextLong(rangeMs))
                }
            }

            is ValueStrategy.RandomBoolean -> random.nextBoolean()
            is ValueStrategy.Sequence -> strategy.start + rowIndex
            is ValueStrategy.OneOf -> strategy.values[random.nextInt(strategy.values.size)]
            is ValueStrategy.Null -> null
            is ValueStrategy.RandomEmail -> "user_${rowIndex}_${random.nextInt(100000)}@example.com"
            is ValueStrategy.RandomJson -> String.format(strategy.template, rowIndex)
            is ValueStrategy.RandomVector -> {
                // Bounds are ordered before drawing, and equal bounds give min on every dimension.
                // Example: 3 dimensions from 0 to 1 gives text like
                // "[0.412301,0.009812,0.771045]".
                val dimensions = strategy.dimensions.coerceAtLeast(1)
                val min = minOf(strategy.min.toDouble(), strategy.max.toDouble())
                val max = maxOf(strategy.min.toDouble(), strategy.max.toDouble())
                val parts = (0 until dimensions).joinToString(",") {
                    val value = if (max > min) random.nextDouble(min, max) else min
                    // Locale.US keeps the decimal separator a dot whatever the JVM default locale
                    // is.
                    String.format(Locale.US, "%.6f", value)
                }
                "[$parts]"
            }
        }
    }

    private fun setStatementValue(ps: PreparedStatement, index: Int, value: Any?) {
        when (value) {
            // Binding with Types.NULL leaves the target type to the server, helped by any cast in
            // the placeholder.
            null -> ps.setNull(index, Types.NULL)
            is UUID -> ps.setObject(index, value)
            is String -> ps.setString(index, value)
            is Int -> ps.setInt(index, value)
            is Long -> ps.setLong(index, value)
            is Boolean -> ps.setBoolean(index, value)
            is Instant -> ps.setTimestamp(index, Timestamp.from(value))
            is Float -> ps.setFloat(index, value)
            is Double -> ps.setDouble(index, value)
            is ByteArray -> ps.setBytes(index, value)
            else -> ps.setObject(index, value)
        }
    }

    /**
     * Strings and unknown objects have each single quote doubled. Numbers and booleans go in
     * unquoted. Instants pass through Timestamp.toString, which renders them in the JVM default
     * time zone.
     */
    private fun formatSqlLiteral(value: Any?, column: ColumnInfo? = null): String {
        val literal = when (value) {
            null -> "NULL"
            is UUID -> "'$value'"
            is String -> "'${value.replace("'", "''")}'"
            is Number -> value.toString()
            is Boolean -> value.toString()
            is Instant -> "'${Timestamp.from(value)}'"
            else -> "'${value.toString().replace("'", "''")}'"
        }
        val castType = column?.let(::castTypeForColumn)
        // NULL never gets a cast. Example: the value {"a":1} on a jsonb column becomes
        // '{"a":1}'::jsonb.
        return if (literal != "NULL" && castType != null) {
            "$literal::$castType"
        } else {
            literal
        }
    }

    private fun placeholderForColumn(column: ColumnInfo): String {
        // Example: a jsonb column gives "?::jsonb" and a plain integer column gives "?".
        val castType = castTypeForColumn(column) ?: return "?"
        return "?::$castType"
    }

    private fun castTypeForColumn(column: ColumnInfo): String? {
        // The declared type is checked before the udt name, so a column whose dataType is a
        // generic label but whose udtName is json still gets the json cast.
        val normalizedType = column.dataType.lowercase()
        val normalizedUdtName = column.udtName?.lowercase()
        return when {
            normalizedType in JSON_TYPES -> normalizedType
            normalizedUdtName in JSON_TYPES -> normalizedUdtName
            HeuristicColumnStrategyResolver.isVectorColumn(column) -> VECTOR_UDT_NAME
            else -> null
        }
    }

    companion object {
        /**
         * One shared heuristic resolver serves both the constructor default and
         * autoDetectStrategy.
         */
        private val HEURISTIC_RESOLVER = HeuristicColumnStrategyResolver()
        private const val VECTOR_UDT_NAME = "vector"

        fun autoDetectStrategy(
            column: ColumnInfo,
            constraints: List<ConstraintInfo> = emptyList(),
        ): ValueStrategy {
            // requireNotNull throws IllegalArgumentException with this message if the heuristic
            // resolver returns null.
            return requireNotNull(HEURISTIC_RESOLVER.resolve(column, constraints)) {
                "HeuristicColumnStrategyResolver must always return a non-null strategy"
            }
        }

        /**
         * These 62 characters are the alphabet for RandomText values.
         */
        private const val ALPHANUMERIC = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
        private val JSON_TYPES = setOf("jsonb", "json")
    }
}
