/*
 * Reads PostgreSQL catalog metadata for tables in one schema and builds a DatabaseSchema from it.
 * analyze checks the schema name and any given table names. If no table names are given,
 * discoverTables lists them. analyzeTable then handles each name. withJdbcConnection opens an
 * Exposed transaction on db.primary and passes in the raw JDBC connection. analyzeTable runs four
 * parameterized catalog queries on that one connection, and each query's rows are mapped into
 * model objects through collectAll.
 */
package com.altatix.query.optimizer.schema

import com.altatix.database.runtime.DatabaseContext
import com.altatix.logging.Logging
import com.altatix.logging.info
import com.altatix.query.optimizer.api.SchemaAnalyzer
import com.altatix.query.optimizer.model.ColumnInfo
import com.altatix.query.optimizer.model.ConstraintInfo
import com.altatix.query.optimizer.model.DatabaseSchema
import com.altatix.query.optimizer.model.IndexInfo
import com.altatix.query.optimizer.model.TableSchema
import java.sql.Connection
import java.sql.ResultSet
import org.jetbrains.exposed.sql.transactions.TransactionManager
import org.jetbrains.exposed.sql.transactions.transaction

/**
 * The only state is db; each call to withJdbcConnection opens a new transaction.
 */
class PostgresSchemaAnalyzer(private val db: DatabaseContext) : SchemaAnalyzer, Logging {

    companion object {
        /**
         * Accepts only plain ASCII identifiers. Names that are empty or contain spaces, dashes,
         * dots or non-ASCII characters fail with IllegalArgumentException.
         */
        private val IDENTIFIER_PATTERN = Regex("^[a-zA-Z_][a-zA-Z0-9_]*$")
        /**
         * Besides the cases in the comment above, a leading digit fails ("9lives"), while "_lives"
         * and "lives_9" pass.
         */
        fun validateIdentifier(name: String) {
            require(IDENTIFIER_PATTERN.matches(name)) { "Invalid SQL identifier: $name" }
        }
    }

    /**
     * Lists schemas other than the pg_ system schemas and information_schema, sorted by name.
     */
    override fun discoverSchemaNames(): List<String> = withJdbcConnection { conn ->
        conn.prepareStatement(
            """
            SELECT schema_name
            FROM information_schema.schemata
            WHERE schema_name NOT LIKE 'pg\_%'
              AND schema_name <> 'information_schema'
            ORDER BY schema_name
            """.trimIndent(),
        ).use { ps -> ps.executeQuery().use { rs -> collectAll(rs) { it.getString("schema_name") } } }
    }

    override fun analyze(tableNames: List<String>?, schemaName: String): DatabaseSchema {
        // All given names are checked before any table is analyzed, because onEach runs over the
        // whole list first. An empty list is not null, so it skips discovery and gives a
        // DatabaseSchema with no tables.
        validateIdentifier(schemaName)
        // When no table names are given, every base table of the schema is analyzed
        val names = tableNames?.onEach { validateIdentifier(it) } ?: discoverTables(schemaName)
        // Each table runs in its own transaction, so different tables may come from different
        // snapshots. The columns, indexes, constraints and row count of one table share a single
        // transaction. A table that does not exist yields empty lists and a row count of 0.
        val tables = names.map { analyzeTable(it, schemaName) }
        // The count always equals the number of names, because a missing table still yields a
        // TableSchema.
        info { "Analyzed ${tables.size} tables in schema '$schemaName'" }
        return DatabaseSchema(tables = tables)
    }

    /**
     * Only 'BASE TABLE' rows are kept, so views and foreign tables are left out.
     * information_schema lists only tables the connected role has some privilege on, so other
     * tables are silently missing.
     */
    private fun discoverTables(schemaName: String): List<String> = withJdbcConnection { conn ->
        conn.prepareStatement(
            """
            SELECT table_name
            FROM information_schema.tables
            WHERE table_schema = ?
              AND table_type = 'BASE TABLE'
            ORDER BY table_name
            """.trimIndent(),
        ).use { ps ->
            ps.setString(1, schemaName)
            // The ORDER BY fixes the order of the TableSchema list that analyze returns.
            ps.executeQuery().use { rs ->
                collectAll(rs) { it.getString("table_name") }
            }
        }
    }

    /**
     * All four fetches share one connection and transaction. They run in the order written, and an
     * exception in any of them ends the whole table's transaction and propagates out of analyze.
     */
    private fun analyzeTable(tableName: String, schemaName: String): TableSchema = withJdbcConnection { conn ->
        TableSchema(
            tableName = tableName,
            schemaName = schemaName,
            columns = fetchColumns(conn, tableName, schemaName),
            indexes = fetchIndexes(conn, tableName, schemaName),
            constraints = fetchConstraints(conn, tableName, schemaName),
            estimatedRowCount = fetchEstimatedRowCount(conn, tableName, schemaName),
        )
    }

    private fun fetchColumns(conn: Connection, tableName: String, schemaName: String): List<ColumnInfo> {
        // The join to pg_attribute supplies format_type with the type modifier, e.g. "character
        // varying(255)" where data_type is only "character varying". Dropped and system columns
        // are excluded.
        return conn.prepareStatement(
            """
            SELECT
              c.column_name,
              c.data_type,
              c.udt_name,
              c.is_nullable,
              c.column_default,
              c.ordinal_position,
              c.character_maximum_length,
              pg_catalog.format_type(a.atttypid, a.atttypmod) AS formatted_data_type
            FROM information_schema.columns c
            JOIN pg_catalog.pg_namespace n
              ON n.nspname = c.table_schema
            JOIN pg_catalog.pg_class cls
              ON cls.relname = c.table_name
             AND cls.relnamespace = n.oid
            JOIN pg_catalog.pg_attribute a
              ON a.attrelid = cls.oid
             AND a.attname = c.column_name
             AND a.attnum > 0
             AND NOT a.attisdropped
            WHERE c.table_schema = ? AND c.table_name = ?
            ORDER BY c.ordinal_position
            """.trimIndent(),
        ).use { ps ->
            ps.setString(1, schemaName)
            // Names are bound as plain strings and compared exactly, so "Orders" only matches a
            // table whose stored catalog name is mixed case, not one created as orders.
            ps.setString(2, tableName)
            // is_nullable is the text "YES" or "NO", so any other value maps to false. The length
            // column is null for non-character types: a varchar(255) column gives maxLength 255,
            // and an integer column gives null.
            ps.executeQuery().use { rs ->
                collectAll(rs) { row ->
                    ColumnInfo(
                        name = row.getString("column_name"),
                        dataType = row.getString("data_type"),
                        isNullable = row.getString("is_nullable") == "YES",
                        defaultValue = row.getString("column_default"),
                        ordinalPosition = row.getInt("ordinal_position"),
                        maxLength = row.getObject("character_maximum_length")?.toString()?.toIntOrNull(),
                        udtName = row.getString("udt_name"),
                        formattedDataType = row.getString("formatted_data_type"),
                    )
                }
            }
        }
    }

    /**
     * indkey holds 0 for an expression column, and no pg_attribute row matches attnum 0. So
     * expression parts are left out of the column list, and an index built only on expressions
     * produces no row at all.
     */
    private fun fetchIndexes(conn: Connection, tableName: String, schemaName: String): List<IndexInfo> {
        // array_position orders the names by their place in indkey, so an index on (b, a) yields
        // columns [b, a] rather than alphabetical or table order.
        return conn.prepareStatement(
            """
            SELECT
              i.relname AS index_name,
              array_agg(a.attname ORDER BY array_position(ix.indkey, a.attnum)) AS column_names,
              ix.indisunique AS is_unique,
              ix.indisprimary AS is_primary,
              am.amname AS index_type,
              pg_get_indexdef(ix.indexrelid) AS index_definition
            FROM pg_index ix
            JOIN pg_class i ON i.oid = ix.indexrelid
            JOIN pg_class t ON t.oid = ix.indrelid
            JOIN pg_namespace n ON n.oid = t.relnamespace
            JOIN pg_am am ON am.oid = i.relam
            JOIN pg_attribute a ON a.attrelid = t.oid AND a.attnum = ANY(ix.indkey)
            WHERE n.nspname = ? AND t.relname = ?
            GROUP BY i.relname, ix.indisunique, ix.indisprimary, am.amname, ix.indexrelid
            ORDER BY i.relname
            """.trimIndent(),
        ).use { ps ->
            ps.setString(1, schemaName)
            // Binding schema first and table second must match the placeholder order in the WHERE
            // clause.
            ps.setString(2, tableName)
            // Rows come back sorted by index name, one per index, because of the GROUP BY on the
            // index identity.
            ps.executeQuery().use { rs ->
                collectAll(rs) { row ->
                    IndexInfo(
                        name = row.getString("index_name"),
                        columns = (row.getArray("column_names").array as Array<String>).toList(),
                        isUnique = row.getBoolean("is_unique"),
                        isPrimary = row.getBoolean("is_primary"),
                        indexType = row.getString("index_type"),
                        definition = row.getString("index_definition"),
                    )
                }
            }
        }
    }

    /**
     * The inner join on unnest(conkey) drops any constraint with no key columns. WITH ORDINALITY
     * keeps the columns in their declared order.
     */
    private fun fetchConstraints(conn: Connection, tableName: String, schemaName: String): List<ConstraintInfo> {
        // Only five contype codes are mapped, so any other code gives a null constraint_type. For
        // foreign keys, conkey lists only the local columns; the referenced table and columns
        // appear only in definition.
        return conn.prepareStatement(
            """
            SELECT
              con.conname AS constraint_name,
              CASE con.contype
                WHEN 'p' THEN 'PRIMARY KEY'
                WHEN 'u' THEN 'UNIQUE'
                WHEN 'c' THEN 'CHECK'
                WHEN 'f' THEN 'FOREIGN KEY'
                WHEN 'x' THEN 'EXCLUSION'
              END AS constraint_type,
              array_agg(att.attname ORDER BY u.pos) AS column_names,
              pg_get_constraintdef(con.oid) AS definition
            FROM pg_constraint con
            JOIN pg_class rel ON rel.oid = con.conrelid
            JOIN pg_namespace nsp ON nsp.oid = rel.relnamespace
            CROSS JOIN LATERAL unnest(con.conkey) WITH ORDINALITY AS u(attnum, pos)
            JOIN pg_attribute att ON att.attrelid = con.conrelid AND att.attnum = u.attnum
            WHERE nsp.nspname = ? AND rel.relname = ?
            GROUP BY con.conname, con.contype, con.oid
            ORDER BY con.conname
            """.trimIndent(),
        ).use { ps ->
            ps.setString(1, schemaName)
            // Grouping by con.oid keeps each constraint on its own row even when the other grouped
            // values match.
            ps.setString(2, tableName)
            // The result is sorted by constraint name. A composite key declared as (tenant_id, id)
            // keeps that order in columns.
            ps.executeQuery().use { rs ->
                collectAll(rs) { row ->
                    ConstraintInfo(
                        name = row.getString("constraint_name"),
                        type = row.getString("constraint_type"),
                        columns = (row.getArray("column_names").array as Array<String>).toList(),
                        definition = row.getString("definition"),
                    )
                }
            }
        }
    }

    /**
     * reltuples is the planner's estimate, kept up to date by VACUUM and ANALYZE, not an exact
     * count. A table that has never been analyzed can report -1, which coerceAtLeast turns into 0.
     */
    private fun fetchEstimatedRowCount(conn: Connection, tableName: String, schemaName: String): Long {
        // Relation names are unique within a namespace, so at most one row returns. No row means
        // the table is absent, and the result is then 0.
        return conn.prepareStatement(
            """
            SELECT reltuples::bigint AS estimated_row_count
            FROM pg_class c
            JOIN pg_namespace n ON n.oid = c.relnamespace
            WHERE n.nspname = ? AND c.relname = ?
            """.trimIndent(),
        ).use { ps ->
            ps.setString(1, schemaName)
            // The cast to bigint rounds the floating estimate, so 1234.6 becomes 1235.
            ps.setString(2, tableName)
            // Only the first row is read, so the cursor is not looped as in collectAll.
            ps.executeQuery().use { rs ->
                if (rs.next()) rs.getLong("estimated_row_count").coerceAtLeast(0) else 0L
            }
        }
    }

    /**
     * The transaction opens on db.primary, not any other connection from db. The transaction's
     * result is whatever block returns.
     */
    private fun <T> withJdbcConnection(block: (Connection) -> T): T = transaction(db.primary) {
        // This unwraps Exposed's connection to the raw JDBC one. It is only valid inside this
        // transaction block and must not escape it.
        val jdbcConn = TransactionManager.current().connection.connection as Connection
        // block must finish all its work on jdbcConn here. Any ResultSet or PreparedStatement it
        // opens is closed by its own use call before the transaction ends.
        block(jdbcConn)
    }
}

/**
 * The mapper sees the current row only and must not advance the cursor itself.
 */
private inline fun <T> collectAll(rs: ResultSet, mapper: (ResultSet) -> T): List<T> = buildList { while (rs.next()) add(mapper(rs)) }
