/*
 * Builds a table registry by scanning Kotlin sources under src/main/kotlin for Exposed table
 * objects, or wraps a given map. Each file is read line by line: a table declaration opens an
 * object, column declarations inside it are collected, and brace counting decides when the object
 * closes and its definition is emitted. Definitions are keyed by object name, so a later file
 * overwrites an earlier one with the same name.
 */
package com.altatix.query.optimizer.execution

import com.altatix.query.optimizer.api.ExposedTableRegistry
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.extension
import kotlin.io.path.readLines

class DefaultExposedTableRegistryLoader {
    fun load(workspaceRoot: Path): ExposedTableRegistry {
        val definitions = linkedMapOf<String, ExposedTableDefinition>()
        // Backslashes are normalised so the path check also matches Windows paths.
        Files.walk(workspaceRoot).use { paths ->
            paths
                .filter { Files.isRegularFile(it) && it.extension == "kt" && "/src/main/kotlin/" in it.toString().replace('\\', '/') }
                .forEach { file ->
                    parseFile(file).forEach { definition ->
                        definitions[definition.objectName] = definition
                    }
                }
        }
        return DefaultExposedTableRegistry(definitions)
    }

    fun of(tables: Map<String, ExposedTableDefinition>): ExposedTableRegistry {
        // The map is copied so later changes to the caller's map are not seen.
        return DefaultExposedTableRegistry(tables.toMap())
    }

    // Scans a source file line by line, tracking brace depth to know where each table object ends.
    private fun parseFile(file: Path): List<ExposedTableDefinition> {
        val definitions = mutableListOf<ExposedTableDefinition>()
        var currentObject: String? = null
        var currentTable: String? = null
        var currentColumns = linkedMapOf<String, String>()
        var depth = 0

        file.readLines().forEach { line ->
            if (currentObject == null) {
                val match = TABLE_DECLARATION_REGEX.find(line) ?: return@forEach
                currentObject = match.groupValues[1]
                currentTable = match.groupValues[2]
                // Every definition starts with id mapped to id.
                currentColumns = linkedMapOf("id" to "id")
                depth = line.count { it == '{' } - line.count { it == '}' }
                // A declaration whose braces balance on its own line, or that has no brace, is
                // emitted at once with only id.
                if (depth <= 0) {
                    definitions += ExposedTableDefinition(currentObject!!, currentTable!!, currentColumns.toMap())
                    currentObject = null
                    currentTable = null
                }
                return@forEach
            }

            COLUMN_DECLARATION_REGEX.find(line)?.let { match ->
                currentColumns.putIfAbsent(match.groupValues[1], match.groupValues[2])
            }
            depth += line.count { it == '{' } - line.count { it == '}' }
            if (depth <= 0) {
                definitions += ExposedTableDefinition(currentObject!!, currentTable ?: "", currentColumns.toMap())
                currentObject = null
                currentTable = null
            }
        }

        return definitions
    }

    private companion object {
        /**
         * For object Users : UUIDTable("users") this captures Users and users.
         */
        val TABLE_DECLARATION_REGEX =
            Regex("object\\s+([A-Za-z_][A-Za-z0-9_]*)\\s*:\\s*.*\\b(?:UUIDTable|Table|IdTable|IntIdTable|LongIdTable|CompositeIdTable)\\(\\s*\"([^\"]+)\"")
        /**
         * For val email = varchar("email_address", 255) this captures email and email_address.
         */
        val COLUMN_DECLARATION_REGEX =
            Regex("val\\s+([A-Za-z_][A-Za-z0-9_]*)\\s*=\\s*.*?\\(\\s*\"([^\"]+)\"")
    }
}
