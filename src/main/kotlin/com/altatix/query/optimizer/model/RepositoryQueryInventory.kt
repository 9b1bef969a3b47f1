/*
 * Holds the repository classes found for one module, indexes them by table name and renders them
 * as a text report. The table index is rebuilt on every access of repositoriesByTableName, so each
 * repositoriesForTable call rebuilds it too. Both the index keys and the lookup argument pass
 * through normalizeTableName, so "public.Orders" finds a repository whose table is "orders". The
 * report sorts repositories by package, then class, and methods by name, so the output does not
 * depend on input order.
 */
package com.altatix.query.optimizer.model

data class RepositoryQueryInventory(
    val modulePath: String,
    val repositories: List<RepositoryClassInfo>
) {
    /**
     * Repositories with a null or blank tableName are left out; repositories whose names normalize
     * alike share one list, kept in input order.
     */
    val repositoriesByTableName: Map<String, List<RepositoryClassInfo>>
        get() = repositories
            .mapNotNull { repository ->
                repository.tableName
                    ?.takeIf { tableName -> tableName.isNotBlank() }
                    ?.let { tableName -> normalizeTableName(tableName) to repository }
            }
            .groupBy({ it.first }, { it.second })

    fun repositoriesForTable(tableName: String): List<RepositoryClassInfo> {
        // An unknown table gives an empty list, never null.
        return repositoriesByTableName[normalizeTableName(tableName)].orEmpty()
    }

    override fun toString(): String {
        val header = "MODULE $modulePath"
        if (repositories.isEmpty()) return "$header\nREPOSITORIES:\n-- none"

        val repositoriesBlock = repositories
            .sortedWith(compareBy<RepositoryClassInfo> { it.packageName }.thenBy { it.className })
            .joinToString("\n\n") { repository ->
                buildString {
                    appendLine("REPOSITORY ${repository.qualifiedName}")
                    appendLine("SOURCE: ${repository.sourceFile ?: "-- unknown"}")
                    appendLine("TABLE: ${repository.tableName ?: "-- unknown"}")
                    appendLine("METHODS:")
                    if (repository.methods.isEmpty()) {
                        append("-- none")
                    } else {
                        repository.methods.sortedBy { it.name }.forEach { method ->
                            val parameters = method.parameters.joinToString(", ") { parameter ->
                                "${parameter.name}: ${parameter.type}"
                            }
                            val lineSuffix = method.lineNumber?.let { " @line $it" } ?: ""
                            // Annotations are sorted, so Query and Modifying print as "
                            // [Modifying, Query]"; an empty list adds nothing.
                            val annotationSuffix = method.annotations
                                .takeIf { it.isNotEmpty() }
                                ?.let { annotations ->
                                    " [${annotations.sorted().joinToString(", ")}]"
                                } ?: ""
                            appendLine("- ${method.name}($parameters): ${method.returnType}$lineSuffix$annotationSuffix")
                        }
                    }
                }.trimEnd()
            }

        return "$header\nREPOSITORIES:\n$repositoriesBlock"
    }

    // Drops any schema prefix and lowercases the name.
    private fun normalizeTableName(value: String): String {
        // Trimming comes first, so " Sales.Orders " gives "orders", and only the text after the
        // last dot is kept, so "db.sales.orders" also gives "orders".
        return value.trim().substringAfterLast('.').lowercase()
    }
}
