/*
 * Checks that MarkdownReportRenderer turns table reports into one Markdown document: a header with
 * counts, a section per table, and per method a source block, a plan block, a metrics table and a
 * bottleneck table. Two reports are built from one helper and differ only in score, plan text and
 * planning time, so the single render exercises both verdicts and the fallbacks for an empty plan
 * and a missing time.
 */
package com.altatix.query.optimizer.runner

import com.altatix.query.optimizer.model.Bottleneck
import com.altatix.query.optimizer.model.ExecutionPlan
import com.altatix.query.optimizer.model.MethodReport
import com.altatix.query.optimizer.model.QueryAnalysis
import com.altatix.query.optimizer.model.RepositoryAuditContext
import com.altatix.query.optimizer.model.SeverityLevel
import com.altatix.query.optimizer.model.TableReport
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class MarkdownReportRendererTest {
    /**
     * Marks the analysis efficient at a score of 80 or more, gives every report a snippet with two
     * trailing newlines and one CRITICAL bottleneck whose description holds a pipe and a newline,
     * so trimming and cell escaping show up in the output.
     */
    private fun method(name: String, score: Int, rawOutput: String, planningTime: Double?) = MethodReport(
        methodName = name,
        repository = "UserRepository",
        signature = "$name(): Unit",
        sourceSnippet = "fun $name() = Users.selectAll()\n\n",
        sql = "SELECT * FROM users",
        analysis = QueryAnalysis(
            query = "SELECT * FROM users",
            isEfficient = score >= 80,
            efficiencyScore = score,
            summary = "Summary of $name",
            bottlenecks = listOf(Bottleneck("Seq Scan", "scans a|b\nrows", SeverityLevel.CRITICAL, 1.5, "index it")),
            suggestions = emptyList(),
            executionPlan = ExecutionPlan("SELECT * FROM users", rawOutput, null, planningTime, null, null),
            schema = null,
        ),
    )

    @Test
    fun `renders each method with its plan, metrics, verdict and escaped cells`() {
        // "fast" scores exactly 80 with real plan text and 3.14159 ms; "slow" scores 79 with a
        // whitespace-only plan and no planning time.
        val markdown = MarkdownReportRenderer().render(
            listOf(TableReport("users", listOf(method("fast", 80, "Seq Scan on users", 3.14159), method("slow", 79, "  ", null)))),
            RepositoryAuditContext(emptyList(), 0),
        )

        assertTrue(markdown.startsWith("# Query Optimization Report\n\n> "))
        // The repository count comes from the context passed in, which is empty here, while tables
        // and queries are counted from the reports.
        assertTrue("| 0 repositories | 1 tables | 2 queries" in markdown)
        assertTrue("## `users`\n\n### `fast` — `UserRepository`" in markdown)
        // The snippet's trailing blank lines are expected to be trimmed before the closing fence.
        assertTrue("```kotlin\nfun fast() = Users.selectAll()\n```" in markdown)
        assertTrue("```text\nSeq Scan on users\n```" in markdown)
        // The "  " plan of "slow" counts as blank and renders as the placeholder.
        assertTrue("```text\n(not available)\n```" in markdown)
        // A score of 80 sits on the efficient side of the boundary, 3.14159 is expected rounded to
        // 3.14, and an absent value shows as an em dash.
        assertTrue("| Score | **80**/100 ✅ |\n| Verdict | ✅ Efficient |\n| Planning | 3.14 ms |\n| Execution | — |" in markdown)
        assertTrue("| Verdict | ⚠️ Needs Optimization |" in markdown)
        // The pipe must be escaped and the newline replaced by a space, or the description would
        // break the table row.
        assertTrue("| ❌ CRITICAL | Seq Scan | scans a\\|b rows | index it |" in markdown)
        assertTrue("> Summary of slow" in markdown)
    }
}
