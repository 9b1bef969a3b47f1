/*
 * Builds an Exposed database handle for a PostgreSQL database; a DatabaseContext can only be made
 * through its Builder, which takes every connection detail from a DatabaseConfig.
 */
package com.altatix.database.runtime

import com.altatix.database.config.DatabaseConfig
import org.jetbrains.exposed.sql.Database

/**
 * The Exposed database a run works on.
 */
class DatabaseContext private constructor(
    val primary: Database,
) {
    class Builder(private val config: DatabaseConfig) {
        /**
         * The JDBC URL comes from host, port and database name, and the login uses secretUser and
         * secretPassword.
         */
        fun build(): DatabaseContext =
            DatabaseContext(
                Database.connect(
                    url = "jdbc:postgresql://${config.host}:${config.port}/${config.databaseName}",
                    driver = "org.postgresql.Driver",
                    user = config.secretUser,
                    password = config.secretPassword,
                ),
            )
    }
}
