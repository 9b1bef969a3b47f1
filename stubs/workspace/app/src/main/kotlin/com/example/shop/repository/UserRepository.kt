// Sample workspace (stand-in for the user's project): a repository the optimizer audits.
package com.example.shop.repository

import com.example.shop.tables.Users
import java.util.UUID
import org.jetbrains.exposed.sql.*
import org.jetbrains.exposed.sql.SqlExpressionBuilder.eq
import org.jetbrains.exposed.sql.transactions.transaction

class UserRepository {
    fun findByEmail(email: String) = transaction {
        Users.selectAll().where { Users.email eq email }.singleOrNull()
    }

    fun listActive(limit: Int, offset: Long) = transaction {
        Users.selectAll()
            .where { (Users.status eq "ACTIVE") and Users.deletedAt.isNull() }
            .orderBy(Users.createdAt, SortOrder.DESC)
            .limit(limit)
            .offset(offset)
            .toList()
    }

    fun countByStatus(status: String): Long = transaction {
        Users.selectAll().where { Users.status eq status }.count()
    }

    fun create(email: String, name: String) = transaction {
        Users.insert {
            it[Users.email] = email
            it[Users.name] = name
        }
    }

    fun rename(id: UUID, name: String) = transaction {
        Users.update({ Users.id eq id }) { it[Users.name] = name }
    }

    fun delete(userId: UUID) = transaction {
        Users.deleteWhere { id eq userId }
    }
}
