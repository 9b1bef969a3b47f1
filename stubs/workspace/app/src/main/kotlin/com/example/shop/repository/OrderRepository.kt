// Sample workspace (stand-in for the user's project): a repository the optimizer audits.
package com.example.shop.repository

import com.example.shop.tables.Orders
import com.example.shop.tables.Users
import java.util.UUID
import org.jetbrains.exposed.sql.*
import org.jetbrains.exposed.sql.transactions.transaction

class OrderRepository {
    fun findLargeWithEmail(min: Long) = transaction {
        Orders.join(Users, JoinType.INNER, onColumn = Orders.userId, otherColumn = Users.id)
            .select(Orders.id, Users.email)
            .where { Orders.total greaterEq min }
            .toList()
    }

    fun search(ids: List<UUID>, filter: OrderFilter) = transaction {
        val query = Orders.selectAll()
        if (ids.isNotEmpty()) {
            query.andWhere { Orders.id inList ids }
        }
        query.andWhere { buildSearchCondition(filter) }
        query.orderBy(Orders.createdAt to SortOrder.DESC)
        query.toList()
    }

    private fun buildSearchCondition(filter: OrderFilter): Op<Boolean> =
        filter.status?.let { Orders.status eq it } ?: Op.TRUE
}

data class OrderFilter(val status: String?)
