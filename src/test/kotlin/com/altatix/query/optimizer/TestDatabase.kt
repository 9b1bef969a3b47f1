package com.altatix.query.optimizer

import com.altatix.database.config.DatabaseConfig
import com.altatix.database.runtime.DatabaseContext
import org.jetbrains.exposed.sql.transactions.transaction

/**
 * The database the runner names (localhost:5432, database "localhost", local/local), prepared by
 * stubs/setup-database.sh. Tests work on tables of their own and drop them.
 */
object TestDatabase {
    val context: DatabaseContext by lazy {
        DatabaseContext.Builder(
            DatabaseConfig(
                host = "localhost",
                databaseName = "localhost",
                user = "local",
                secretUser = "local",
                secretPassword = "local",
                port = 5432,
            ),
        ).build()
    }

    fun execute(vararg statements: String) {
        transaction(context.primary) { statements.forEach { exec(it) } }
    }

    fun values(sql: String): List<String?> = transaction(context.primary) {
        exec(sql) { rs -> buildList { while (rs.next()) add(rs.getString(1)) } }.orEmpty()
    }
}
