/*
 * Describes a repository class and its methods.
 */
package com.altatix.query.optimizer.model

data class RepositoryClassInfo(
    val packageName: String,
    val className: String,
    val sourceFile: String?,
    val tableName: String? = null,
    val methods: List<RepositoryMethodInfo>
) {

    /**
     * Blank package yields bare className; else "com.x" plus "Repo" gives "com.x.Repo".
     */
    val qualifiedName: String
        get() = if (packageName.isBlank()) className else "$packageName.$className"
}
