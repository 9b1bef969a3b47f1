// Sample workspace (stand-in for the user's project): Exposed table objects matching schema.sql at the workspace root.
package com.example.shop.tables

import org.jetbrains.exposed.dao.id.UUIDTable
import org.jetbrains.exposed.sql.javatime.timestamp

object Users : UUIDTable("users") {
    val email = varchar("email", 255).uniqueIndex()
    val name = varchar("name", 120)
    val bio = text("bio").nullable()
    val status = varchar("status", 16)
    val createdAt = timestamp("created_at")
    val deletedAt = timestamp("deleted_at").nullable()
}

object Orders : UUIDTable("orders") {
    val userId = uuid("user_id")
    val total = long("total")
    val quantity = integer("quantity")
    val status = varchar("status", 16)
    val createdAt = timestamp("created_at")
}

object Products : UUIDTable("products") {
    val sku = varchar("sku", 32)
    val title = varchar("title", 200)
    val attributes = jsonb("attributes")
    val priceCents = integer("price_cents")
    val stock = long("stock")
    val createdAt = timestamp("created_at")
}
