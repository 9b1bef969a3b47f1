/*
 * Builds a workspace in a JUnit temporary directory: a Kotlin source file with an Exposed table
 * object and a repository class, and an inventory JSON at the KSP resources path listing that
 * class's methods with line numbers. `loadRepositoryInventories` finds the inventory under the
 * root. `audit` cuts a snippet for each method starting at its line and translates it to SQL. The
 * second test checks how `resolveWorkspaceRoot` chooses between a system property and an upward
 * search for settings.gradle.
 */
package com.altatix.query.optimizer.runner

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DefaultRepositoryAuditorTest {
    @TempDir
    lateinit var root: Path

    @Test
    fun `audits each method's snippet, cut at the next method, into SQL`() {
        // The parent directories are created before `writeText`, because writing does not create
        // them.
        val source = root.resolve("app/src/main/kotlin/ItemRepository.kt").apply { parent.createDirectories() }
        source.writeText(
            """
            object Items : UUIDTable("items") { val ownerId = uuid("owner_id") }
            class ItemRepository {
                fun byOwner(ownerId: UUID) = transaction {
                    Items.selectAll().where { Items.ownerId eq ownerId }.toList()
                }

                fun remove(id: UUID) = Items.deleteWhere { Items.id eq id }


            }
            """.trimIndent(),
        )
        root.resolve("app/build/generated/ksp/main/resources").createDirectories()
            .resolve("RepositoryQueryInventory.json").writeText(
                """
                {"modulePath": ":app", "repositories": [
                  {"packageName": "com.example", "className": "ItemRepository", "sourceFile": "$source", "tableName": "items",
                   "methods": [
                     {"name": "remove", "returnType": "Int", "lineNumber": 7, "annotations": [], "parameters": [{"name": "id", "type": "UUID"}]},
                     {"name": "byOwner", "returnType": "List<ResultRow>", "lineNumber": 3, "annotations": [], "parameters": [{"name": "ownerId", "type": "UUID"}]},
                     {"name": "unplaced", "returnType": "Unit", "lineNumber": null, "annotations": [], "parameters": []}]},
                  {"packageName": "com.example", "className": "GoneRepository", "sourceFile": "${root.resolve("Gone.kt")}", "methods": []}]}
                """.trimIndent(),
            )
        val auditor = DefaultRepositoryAuditor()

        val context = auditor.audit(auditor.loadRepositoryInventories(root), root)

        val repository = context.repositories.single()
        assertEquals("app/src/main/kotlin/ItemRepository.kt", repository.sourceFile)
        assertEquals(3, context.totalMethodCount)
        // The expected order follows the line numbers, with the method that has no line number
        // last.
        val (byOwner, remove, unplaced) = repository.methods
        assertEquals(3, byOwner.sourceSnippet.lines().size)
        assertEquals(listOf("SELECT * FROM items WHERE items.owner_id = ?"), byOwner.normalizedSql)
        // `remove` is the last placed method, so its snippet runs to the end of the file. It keeps
        // the blank lines and the class's closing brace, without indentation.
        assertEquals("fun remove(id: UUID) = Items.deleteWhere { Items.id eq id }\n\n\n}", remove.sourceSnippet)
        assertEquals(listOf("DELETE FROM items WHERE items.id = ?"), remove.normalizedSql)
        // A method without a line number gets a name-and-return-type snippet and no SQL.
        assertEquals("unplaced(): Unit" to emptyList<String>(), unplaced.sourceSnippet to unplaced.normalizedSql)
    }

    @Test
    fun `the workspace root comes from the property, else from settings gradle upward`() {
        val auditor = DefaultRepositoryAuditor()
        Files.createFile(root.resolve("settings.gradle"))
        val nested = root.resolve("a/b").createDirectories()
        val userDir = System.getProperty("user.dir")
        try {
            // The property names a directory that does not exist, so the root is found by walking
            // up from `user.dir` to the directory holding settings.gradle.
            System.setProperty("qo.test.root", root.resolve("missing").toString())
            System.setProperty("user.dir", nested.toString())
            // Both sides are compared as real paths, so links in the temporary directory's path
            // cannot cause a mismatch.
            assertEquals(root.toRealPath(), auditor.resolveWorkspaceRoot("qo.test.root").toRealPath())
            System.setProperty("qo.test.root", nested.toString())
            // An existing directory in the property is returned as given, even though
            // settings.gradle is higher up.
            assertEquals(nested, auditor.resolveWorkspaceRoot("qo.test.root"))
        } finally {
            // Both properties apply to the whole JVM, so they are restored here to keep them from
            // reaching other tests.
            System.setProperty("user.dir", userDir)
            System.clearProperty("qo.test.root")
        }
    }
}
