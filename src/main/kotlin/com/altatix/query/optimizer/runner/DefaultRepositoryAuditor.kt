/*
 * Finds the backend workspace root, reads the repository query inventories generated under KSP
 * build output, and turns them into an audit context that pairs each repository method with its
 * source text and normalized SQL. The audit takes the inventories together with the workspace
 * root; it builds the table registry and SQL normalizer once per call and shares them across every
 * method. Each method's snippet is cut from its repository source file, running from the method's
 * recorded line up to the next method's line. When no usable source line exists, the snippet falls
 * back to a rendered signature.
 */
package com.altatix.query.optimizer.runner

import com.altatix.query.optimizer.api.ExposedSqlNormalizer
import com.altatix.query.optimizer.api.RepositoryAuditor
import com.altatix.query.optimizer.execution.DefaultExposedSqlNormalizerFactory
import com.altatix.query.optimizer.execution.DefaultExposedTableRegistryLoader
import com.altatix.query.optimizer.model.RepositoryAuditContext
import com.altatix.query.optimizer.model.RepositoryAuditMethod
import com.altatix.query.optimizer.model.RepositoryAuditRepository
import com.altatix.query.optimizer.model.RepositoryClassInfo
import com.altatix.query.optimizer.model.RepositoryMethodInfo
import com.altatix.query.optimizer.model.RepositoryParameterInfo
import com.altatix.query.optimizer.model.RepositoryQueryInventory
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.text.Charsets

/**
 * Each collaborator defaults to a fresh instance, so the auditor can be built with no arguments.
 */
class DefaultRepositoryAuditor(
    private val tableRegistryLoader: DefaultExposedTableRegistryLoader = DefaultExposedTableRegistryLoader(),
    private val sqlNormalizerFactory: DefaultExposedSqlNormalizerFactory = DefaultExposedSqlNormalizerFactory(),
    private val jackson: ObjectMapper = defaultObjectMapper(),
) : RepositoryAuditor {
    /**
     * A configured property is used only when it is non-blank and names an existing path.
     * Otherwise the search climbs from the working directory to the first directory that holds
     * settings.gradle.
     */
    override fun resolveWorkspaceRoot(workspaceRootProperty: String): Path {
        val configured = System.getProperty(workspaceRootProperty)?.takeIf { it.isNotBlank() }
        if (configured != null) {
            val explicit = Paths.get(configured).toAbsolutePath().normalize()
            if (Files.exists(explicit)) {
                return explicit
            }
        }

        var current = Paths.get(System.getProperty("user.dir")).toAbsolutePath().normalize()
        while (true) {
            if (Files.exists(current.resolve("settings.gradle"))) {
                return current
            }
            // At the filesystem root parent is null, so the search ends with an exception instead
            // of looping.
            current = current.parent ?: throw IllegalStateException("Unable to locate the backend workspace root.")
        }
    }

    /**
     * Only files with the inventory name under a /build/generated/ksp/ directory qualify;
     * backslashes are converted so Windows paths match too. A file that fails to deserialize makes
     * readValue throw and aborts the whole load. The use block closes the walk stream.
     */
    override fun loadRepositoryInventories(workspaceRoot: Path): List<RepositoryQueryInventory> =
        Files.walk(workspaceRoot).use { paths ->
            paths
                .filter { path ->
                    Files.isRegularFile(path) &&
                        path.fileName.toString() == INVENTORY_FILE_NAME &&
                        path.toString().replace('\\', '/').contains("/build/generated/ksp/")
                }.map { jackson.readValue(it.toFile(), RepositoryQueryInventory::class.java) }
                .toList()
                .sortedBy { it.modulePath }
        }

    override fun audit(
        inventories: List<RepositoryQueryInventory>,
        workspaceRoot: Path,
    ): RepositoryAuditContext {
        val tableRegistry = tableRegistryLoader.load(workspaceRoot)
        val sqlNormalizer = sqlNormalizerFactory.create(tableRegistry)
        // distinctBy keeps the first inventory entry for each qualifiedName. Repositories without
        // a readable source file or without methods become null and are dropped.
        val repositories =
            inventories
                .flatMap { it.repositories }
                .distinctBy { it.qualifiedName }
                .mapNotNull { repository ->
                    toAuditRepository(
                        repository = repository,
                        workspaceRoot = workspaceRoot,
                        sqlNormalizer = sqlNormalizer,
                    )
                }.sortedBy { it.qualifiedName }
        // Counts only methods of repositories that survived the filtering above.
        val methodCount = repositories.sumOf { it.methods.size }
        return RepositoryAuditContext(
            repositories = repositories,
            totalMethodCount = methodCount,
        )
    }

    override fun renderSignature(method: RepositoryMethodInfo): String = renderSignature(method.name, method.parameters, method.returnType)

    override fun renderSignature(method: RepositoryAuditMethod): String = renderSignature(method.name, method.parameters, method.returnType)

    private fun toAuditRepository(
        repository: RepositoryClassInfo,
        workspaceRoot: Path,
        sqlNormalizer: ExposedSqlNormalizer,
    ): RepositoryAuditRepository? {
        // A relative sourceFile is resolved against the process working directory, not
        // workspaceRoot.
        val sourceFile = repository.sourceFile ?: return null
        val repositoryPath = Paths.get(sourceFile)
        if (!Files.exists(repositoryPath)) {
            return null
        }

        val sourceLines = Files.readAllLines(repositoryPath, Charsets.UTF_8)
        // Methods with no line number sort last; their snippets fall back to the signature.
        val orderedMethods = repository.methods.sortedBy { it.lineNumber ?: Int.MAX_VALUE }
        val auditMethods =
            orderedMethods.map { method ->
                val sourceSnippet = extractMethodSnippet(sourceLines, orderedMethods, method)
                RepositoryAuditMethod(
                    name = method.name,
                    returnType = method.returnType,
                    parameters = method.parameters,
                    normalizedSql = sqlNormalizer.translate(sourceSnippet),
                    sourceSnippet = sourceSnippet,
                )
            }
        // Empty only when the inventory lists no methods for this repository.
        if (auditMethods.isEmpty()) {
            return null
        }

        return RepositoryAuditRepository(
            qualifiedName = repository.qualifiedName,
            tableName = repository.tableName,
            sourceFile = relativize(workspaceRoot, repositoryPath),
            methods = auditMethods,
        )
    }

    private fun extractMethodSnippet(
        sourceLines: List<String>,
        orderedMethods: List<RepositoryMethodInfo>,
        method: RepositoryMethodInfo,
    ): String {
        val startLine = method.lineNumber ?: return renderSignature(method)
        if (startLine !in 1..sourceLines.size) {
            return renderSignature(method)
        }

        val nextStartLine =
            orderedMethods
                .mapNotNull { it.lineNumber }
                .filter { it > startLine }
                .minOrNull()
                ?.minus(1)
                ?: sourceLines.size

        // Trailing blank lines are removed before the cap, so they never count toward the 120-line
        // limit.
        val snippetLines =
            sourceLines
                .subList(startLine - 1, minOf(nextStartLine, sourceLines.size))
                .dropLastWhile { it.isBlank() }
                .take(MAX_SNIPPET_LINE_COUNT)

        // A snippet made only of whitespace falls back to the signature.
        return snippetLines
            .joinToString("\n")
            .trim()
            .ifBlank { renderSignature(method) }
    }

    /**
     * Produces, for example, find(id: Int): User; with no parameters it gives find(): User.
     */
    private fun renderSignature(
        name: String,
        parameters: List<RepositoryParameterInfo>,
        returnType: String,
    ): String {
        val parameterSummary = parameters.joinToString(", ") { parameter -> "${parameter.name}: ${parameter.type}" }
        return "$name($parameterSummary): $returnType"
    }

    /**
     * Relativize throws IllegalArgumentException when the paths cannot be related, such as on
     * different roots. In that case the raw path is returned, with forward slashes.
     */
    private fun relativize(
        workspaceRoot: Path,
        path: Path,
    ): String =
        try {
            workspaceRoot.relativize(path.toAbsolutePath().normalize()).toString().replace('\\', '/')
        } catch (e: IllegalArgumentException) {
            path.toString().replace('\\', '/')
        }

    private companion object {
        const val INVENTORY_FILE_NAME = "RepositoryQueryInventory.json"
        const val MAX_SNIPPET_LINE_COUNT = 120

        /**
         * Unknown JSON properties are ignored, so extra inventory fields do not break
         * deserialization. The Kotlin module lets Jackson build Kotlin data classes through their
         * constructors.
         */
        fun defaultObjectMapper(): ObjectMapper =
            ObjectMapper()
                .registerModule(KotlinModule.Builder().build())
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    }
}
