/*
 * Renders a repository audit as plain text: a header with counts, then one block per repository
 * listing each method's signature and SQL, with repositories sorted by qualified name and methods
 * by name.
 */
package com.altatix.query.optimizer.model

data class RepositoryAuditContext(
    val repositories: List<RepositoryAuditRepository>,
    val totalMethodCount: Int,
) {
    /**
     * The method total is printed as given and is not recounted from the method lists, so the two
     * can disagree.
     */
    override fun toString(): String = buildString {
        appendLine("REPOSITORY AUDIT CONTEXT")
        appendLine("Repositories: ${repositories.size}")
        appendLine("Total Methods: $totalMethodCount")

        // With no repositories, output stops after a blank line and a placeholder.
        if (repositories.isEmpty()) {
            appendLine()
            append("-- No repositories found")
            return@buildString
        }

        val repositoryBlocks = repositories
            .sortedBy { repository -> repository.qualifiedName }
            .joinToString(separator = "\n\n") { repository ->
                buildString {
                    appendLine("Repository: ${repository.qualifiedName}")
                    appendLine("Source: ${repository.sourceFile}")
                    appendLine("Table: ${repository.tableName ?: "-- unknown"}")
                    appendLine("Methods:")

                    if (repository.methods.isEmpty()) {
                        append("-- none")
                        return@buildString
                    }

                    repository.methods
                        .sortedBy { method -> method.name }
                        .forEach { method ->
                            val parameters = method.parameters.joinToString(separator = ", ") { parameter ->
                                "${parameter.name}: ${parameter.type}"
                            }
                            appendLine("- ${method.name}($parameters): ${method.returnType}")
                            // A method with no SQL gets one placeholder line; otherwise each
                            // statement gets its own line.
                            if (method.normalizedSql.isEmpty()) {
                                appendLine("  SQL: -- none")
                            } else {
                                method.normalizedSql.forEach { sql ->
                                    appendLine("  SQL: $sql")
                                }
                            }
                        }
                }.trimEnd()
            }

        appendLine()
        append(repositoryBlocks)
    }
}
