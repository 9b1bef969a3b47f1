/*
 * Declares a repository audit pipeline: resolve a workspace root path from a property string, load
 * query inventories under it, then audit them into a context; signatures render for either method
 * type.
 */
package com.altatix.query.optimizer.api

import com.altatix.query.optimizer.model.RepositoryAuditContext
import com.altatix.query.optimizer.model.RepositoryAuditMethod
import com.altatix.query.optimizer.model.RepositoryMethodInfo
import com.altatix.query.optimizer.model.RepositoryQueryInventory
import java.nio.file.Path

interface RepositoryAuditor {
    fun resolveWorkspaceRoot(workspaceRootProperty: String): Path

    fun loadRepositoryInventories(workspaceRoot: Path): List<RepositoryQueryInventory>

    fun audit(
        inventories: List<RepositoryQueryInventory>,
        workspaceRoot: Path
    ): RepositoryAuditContext

    fun renderSignature(method: RepositoryMethodInfo): String

    fun renderSignature(method: RepositoryAuditMethod): String
}
