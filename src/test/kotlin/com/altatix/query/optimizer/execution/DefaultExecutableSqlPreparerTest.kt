package com.altatix.query.optimizer.execution

import com.altatix.query.optimizer.model.ColumnInfo
import com.altatix.query.optimizer.model.DatabaseSchema
import com.altatix.query.optimizer.model.TableSchema
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

class DefaultExecutableSqlPreparerTest {
    private val preparer = DefaultExecutableSqlPreparer()
    private val types = preparer.buildColumnTypeIndex(
        DatabaseSchema(
            listOf(
                TableSchema(
                    tableName = "users",
                    schemaName = "public",
                    columns = listOf(
                        ColumnInfo("id", "uuid", false, null, 1),
                        ColumnInfo("language", "character varying", false, null, 2, maxLength = 2),
                        ColumnInfo("status", "character varying", false, null, 3, maxLength = 3),
                        ColumnInfo("created_at", "timestamp with time zone", false, null, 4),
                        ColumnInfo("total", "bigint", false, null, 5),
                        ColumnInfo("meta", "jsonb", true, null, 6),
                    ),
                    indexes = emptyList(),
                    constraints = emptyList(),
                    estimatedRowCount = 0,
                ),
            ),
        ),
    )

    @Test
    fun `placeholders become literals of the column's type`() {
        assertEquals("character varying(2)", types["public.users.language"])
        assertEquals(
            "SELECT * FROM users WHERE users.id = '00000000-0000-0000-0000-000000000000' AND users.language = 'en' " +
                "AND users.status = 'x' AND created_at >= '2000-01-01 00:00:00+00' AND users.id IN ('00000000-0000-0000-0000-000000000000') " +
                "AND TRUE ORDER BY users.created_at LIMIT 100 OFFSET 0",
            preparer.makeExecutable(
                "/* INVALID */ SELECT * FROM users WHERE users.id = ? AND users.language = ? AND users.status = ? " +
                    "AND created_at >= ? AND users.id IN (?) AND buildSearchCondition(filter) ORDER BY users.created_at LIMIT ? OFFSET ?",
                types,
            ),
        )
        // With an empty type map, every placeholder becomes NULL, even in a WHERE equality.
        assertEquals("UPDATE users SET total = NULL WHERE users.id = NULL", preparer.makeExecutable("UPDATE users SET total = ? WHERE users.id = ?", emptyMap()))
        // ILIKE is typed the same way as `=`. An array type gives an empty typed array literal,
        // and the added bare `tags` key shows that an unqualified key is enough.
        assertEquals(
            "SELECT * FROM users WHERE users.language ILIKE 'en' AND tags = ARRAY[]::integer[]",
            preparer.makeExecutable("SELECT * FROM users WHERE users.language ILIKE ? AND tags = ?", types + ("tags" to "integer[]")),
        )
    }

    @Test
    fun `insert placeholders are typed by the column list`() {
        // Types follow the position in the column list: jsonb meta becomes '{}'::jsonb, bigint
        // total becomes 0, and status becomes 'x'. The fourth value has no column, so it becomes
        // NULL.
        assertEquals(
            "INSERT INTO public.users (meta, total, status) VALUES ('{}'::jsonb, 0, 'x', NULL)",
            preparer.makeExecutable("INSERT INTO public.users (meta, total, status) VALUES (?, ?, ?, ?)", types),
        )
        // Without a column list, no placeholder can be typed.
        assertEquals("INSERT INTO users VALUES (NULL)", preparer.makeExecutable("INSERT INTO users VALUES (?)", types))
    }

    @Test
    fun `table names are found in every statement kind`() {
        // The first FROM table is returned with its schema prefix stripped, and JOINed tables are
        // ignored.
        assertEquals("orders", preparer.extractTableFromSql("SELECT * FROM sales.orders JOIN users ON true"))
        assertEquals("users", preparer.extractTableFromSql("UPDATE users SET a = ?"))
        // A FROM inside the subquery does not replace the UPDATE target.
        assertEquals("users", preparer.extractTableFromSql("UPDATE users SET a = ? WHERE users.id IN (SELECT user_id FROM orders)"))
        // The INSERT target, FROM tables and JOIN tables are all collected, with schemas stripped,
        // into a set.
        assertEquals(
            setOf("orders", "users", "items"),
            preparer.extractReferencedTables("INSERT INTO items SELECT * FROM orders LEFT JOIN public.users ON true"),
        )
    }
}
