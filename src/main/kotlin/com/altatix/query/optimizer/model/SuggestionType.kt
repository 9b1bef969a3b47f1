/*
 * Eight kinds of suggestion: index changes, query rewrites, statistics, partitioning,
 * configuration and vacuum.
 */
package com.altatix.query.optimizer.model

enum class SuggestionType {
    ADD_INDEX,
    MODIFY_INDEX,
    DROP_INDEX,
    REWRITE_QUERY,
    ADD_STATISTICS,
    PARTITION_TABLE,
    CONFIGURATION_CHANGE,
    VACUUM_ANALYZE
}
