package com.altatix.database.config

/**
 * Where a PostgreSQL database is and who connects: the connection is made with
 * [secretUser] and [secretPassword].
 */
data class DatabaseConfig(
    val host: String,
    val databaseName: String,
    val user: String,
    val secretUser: String,
    val secretPassword: String,
    val port: Int,
)
