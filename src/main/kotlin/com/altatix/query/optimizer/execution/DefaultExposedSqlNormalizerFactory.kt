/*
 * Builds DefaultExposedSqlNormalizer instances that all share one SqlValidator, which defaults to
 * NoopSqlValidator, while each call supplies its own table registry.
 */
package com.altatix.query.optimizer.execution

import com.altatix.query.optimizer.api.ExposedSqlNormalizer
import com.altatix.query.optimizer.api.ExposedTableRegistry
import com.altatix.query.optimizer.api.NoopSqlValidator
import com.altatix.query.optimizer.api.SqlValidator

class DefaultExposedSqlNormalizerFactory(
    private val sqlValidator: SqlValidator = NoopSqlValidator
) {
    /**
     * Each call returns a new normalizer, but the validator is reused.
     */
    fun create(tableRegistry: ExposedTableRegistry): ExposedSqlNormalizer {
        return DefaultExposedSqlNormalizer(
            tableRegistry = tableRegistry,
            sqlValidator = sqlValidator
        )
    }
}
