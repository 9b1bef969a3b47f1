/*
 * Declares dummy-data operations: populate from a configuration, produce the SQL statements, and
 * clean up named tables.
 */
package com.altatix.query.optimizer.api

import com.altatix.query.optimizer.model.DummyDataConfig
import com.altatix.query.optimizer.model.DummyDataResult

interface DummyDataGenerator {

    fun populate(config: DummyDataConfig): DummyDataResult

    fun generateSql(config: DummyDataConfig): List<String>

    fun cleanup(tableNames: List<String>, schemaName: String = "public")
}
