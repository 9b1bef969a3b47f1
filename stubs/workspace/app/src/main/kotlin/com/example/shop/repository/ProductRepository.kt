// Sample workspace (stand-in for the user's project): a repository the optimizer audits.
package com.example.shop.repository

import com.example.shop.tables.Products
import org.jetbrains.exposed.sql.*
import org.jetbrains.exposed.sql.transactions.transaction

class ProductRepository {
    fun findBySku(sku: String) = transaction {
        Products.selectAll().where { Products.sku eq sku }.firstOrNull()
    }

    fun cheapInStock(maxPrice: Int, limit: Int) = transaction {
        Products.selectAll()
            .where { (Products.priceCents lessEq maxPrice) and (Products.stock greater 0L) }
            .orderBy(Products.priceCents)
            .limit(limit)
            .toList()
    }
}
