/*
 * Checks that Exposed DSL calls in Kotlin source text are translated into SQL with `?`
 * placeholders, one string per statement found, in source order. The registry built from two
 * in-memory definitions maps object names to table names and property names to column names, and
 * the factory builds a normalizer over that registry. Cases cover select chains, joins, insert,
 * update and delete, a query kept in a variable and extended by later lines, DSL text inside a
 * string literal, and a validator whose rejections are marked rather than dropped.
 */
package com.altatix.query.optimizer.execution

import com.altatix.query.optimizer.api.SqlValidationStatus
import com.altatix.query.optimizer.api.SqlValidator
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

class DefaultExposedSqlNormalizerTest {
    /**
     * `id` appears in neither column map, yet the expected SQL has users.id and orders.id, so
     * unmapped properties still resolve.
     */
    private val registry = DefaultExposedTableRegistryLoader().of(
        mapOf(
            "Users" to ExposedTableDefinition(
                "Users", "users",
                mapOf("email" to "email", "createdAt" to "created_at", "deletedAt" to "deleted_at", "status" to "status", "name" to "name"),
            ),
            "Orders" to ExposedTableDefinition("Orders", "orders", mapOf("userId" to "user_id", "total" to "total", "createdAt" to "created_at")),
        ),
    )
    private val normalizer = DefaultExposedSqlNormalizerFactory().create(registry)

    /**
     * Indentation is trimmed so that triple-quoted snippets can be indented in the test source.
     */
    private fun translate(snippet: String) = normalizer.translate(snippet.trimIndent())

    @Test
    fun `select with where, order, limit, offset and count`() {
        // A literal or variable argument becomes `?`, and `singleOrNull` adds no LIMIT.
        assertEquals(
            listOf("SELECT * FROM users WHERE users.email = ?"),
            translate("fun find(email: String) = transaction { Users.selectAll().where { Users.email eq email }.singleOrNull() }"),
        )
        // The parentheses written around a condition are kept, the trailing `//` comment is
        // ignored, `SortOrder.DESC` becomes DESC, and `limit`/`offset` arguments become
        // placeholders.
        assertEquals(
            listOf(
                "SELECT * FROM users WHERE (users.status = ?) AND users.deleted_at IS NULL " +
                    "ORDER BY users.created_at DESC LIMIT ? OFFSET ?",
            ),
            translate(
                """
                fun page(limit: Int, offset: Long) = transaction {
                    Users.selectAll()
                        .where { (Users.status eq "ACTIVE") and Users.deletedAt.isNull() } // active only
                        .orderBy(Users.createdAt, SortOrder.DESC)
                        .limit(limit)
                        .offset(offset)
                        .map { it.toUser() }
                }
                """,
            ),
        )
        // A trailing `.count()` changes the select list to COUNT(*).
        assertEquals(
            listOf("SELECT COUNT(*) FROM users WHERE users.status = ?"),
            translate("fun count(status: String) = Users.selectAll().where { Users.status eq status }.count()"),
        )
    }

    @Test
    fun `join with named arguments and an additional constraint`() {
        // Named `onColumn`/`otherColumn` arguments give the ON clause, `select(...)` gives the
        // column list, and `greaterEq` becomes `>=`.
        assertEquals(
            listOf("SELECT orders.id, users.email FROM orders INNER JOIN users ON orders.user_id = users.id WHERE orders.total >= ?"),
            translate(
                "Orders.join(Users, JoinType.INNER, onColumn = Orders.userId, otherColumn = Users.id)" +
                    ".select(Orders.id, Users.email).where { Orders.total greaterEq min }",
            ),
        )
        // With positional join arguments, the trailing lambda is ANDed onto the ON clause inside
        // parentheses.
        assertEquals(
            listOf("SELECT * FROM orders LEFT JOIN users ON orders.user_id = users.id AND (users.status = ?)"),
            translate("Orders.join(Users, JoinType.LEFT, Orders.userId, Users.id) { Users.status eq \"ACTIVE\" }.selectAll().toList()"),
        )
    }

    @Test
    fun `insert, update and delete take bare columns from their table`() {
        // Bare properties in `it[...]` and in the `deleteWhere` lambda take their table from the
        // receiver, so `name` becomes a column of users. The right-hand `userId` is still written
        // as `?`.
        assertEquals(
            listOf(
                "INSERT INTO users (email, name) VALUES (?, ?)",
                "UPDATE users SET name = ? WHERE users.id = ?",
                "DELETE FROM users WHERE users.id = ?",
            ),
            translate(
                """
                fun writeAll(id: UUID, email: String, name: String) = transaction {
                    Users.insert { it[email] = email; it[Users.name] = name }
                    Users.update({ Users.id eq id }) { it[name] = name }
                    Users.deleteWhere { id eq userId }
                }
                """,
            ),
        )
    }

    @Test
    fun `stored query is extended by later lines and helper conditions are copied`() {
        // Each `andWhere` wraps its condition in parentheses and ANDs it on. The unknown helper
        // call is copied as written, and the pair form of `orderBy` is accepted. The stored query
        // is listed ahead of the Users query that appears between its lines.
        assertEquals(
            listOf(
                "SELECT * FROM orders WHERE (orders.id IN (?)) AND (buildSearchCondition(filter)) ORDER BY orders.created_at DESC",
                "SELECT * FROM users",
            ),
            translate(
                """
                fun search(ids: List<UUID>, filter: Filter) = transaction {
                    val q = Orders.selectAll()
                    q.andWhere { Orders.id inList ids }
                    q.andWhere { buildSearchCondition(filter) }
                    q.orderBy(Orders.createdAt to SortOrder.DESC)
                    val users = Users.selectAll().toList()
                    q.map { it.toOrder() }
                }
                """,
            ),
        )
        // DSL text inside a string literal produces no statement.
        assertEquals(emptyList(), translate("fun name(): String = \"Users.selectAll()\""))
    }

    @Test
    fun `statements the validator rejects are kept and marked`() {
        // This validator rejects any SQL containing "orders" and accepts everything else.
        val rejectingOrders = object : SqlValidator {
            override fun validate(sql: String) =
                if ("orders" in sql) SqlValidationStatus.INVALID else SqlValidationStatus.VALID
        }
        val normalizer = DefaultExposedSqlNormalizerFactory(rejectingOrders).create(registry)
        assertEquals(
            listOf("SELECT * FROM users", "/* INVALID */ SELECT * FROM orders"),
            normalizer.translate("Users.selectAll().toList()\nOrders.selectAll().toList()"),
        )
    }
}
