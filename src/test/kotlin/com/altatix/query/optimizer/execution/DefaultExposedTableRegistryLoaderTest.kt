/*
 * Loads table objects from the `stubs/workspace` directory, relative to the working directory, and
 * checks the registry's lookups. It checks qualified `table.column` names, table names for object
 * names, and snake-case conversion when a property has no explicit mapping.
 */
package com.altatix.query.optimizer.execution

import java.nio.file.Paths
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

class DefaultExposedTableRegistryLoaderTest {
    @Test
    fun `loads the workspace's table objects and falls back to snake case`() {
        val registry = DefaultExposedTableRegistryLoader().load(Paths.get("stubs/workspace"))

        assertEquals("users.created_at", registry.resolveQualifiedColumn("Users", "createdAt"))
        assertEquals("products.price_cents", registry.resolveQualifiedColumn("Products", "priceCents"))
        assertEquals("orders.id", registry.resolveQualifiedColumn("Orders", "id"))
        assertEquals("user_profiles", registry.resolveTableName("UserProfilesTable"))
        // A null table still yields the property in snake case.
        assertEquals("last_seen_at", registry.resolveColumnName(null, "lastSeenAt"))
        assertEquals("last_login", registry.resolveColumnName("Users", "lastLogin"))
    }
}
