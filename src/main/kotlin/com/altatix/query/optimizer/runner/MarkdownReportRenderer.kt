/*
 * Turns table audit results into one Markdown report string in two stages: render builds a
 * commonmark node tree, then a recursive walker in this class turns that tree into text instead of
 * a library renderer. The tree holds a title, a summary quote and, for each table, a rule and
 * heading followed by one section per method. Metric, bottleneck and suggestion tables are built
 * as Markdown text and wrapped in RawMarkdownBlock nodes, so the serializer copies them unchanged.
 * serializeDocument joins the top-level blocks with blank lines, and serializeBlock and
 * serializeInline recurse through the lists that children builds from sibling links.
 */
package com.altatix.query.optimizer.runner

import com.altatix.query.optimizer.api.ReportRenderer
import com.altatix.query.optimizer.model.RepositoryAuditContext
import com.altatix.query.optimizer.model.SeverityLevel
import com.altatix.query.optimizer.model.TableReport
import java.time.LocalDate
import org.commonmark.node.BlockQuote
import org.commonmark.node.Code
import org.commonmark.node.Document
import org.commonmark.node.FencedCodeBlock
import org.commonmark.node.Heading
import org.commonmark.node.Node
import org.commonmark.node.Paragraph
import org.commonmark.node.StrongEmphasis
import org.commonmark.node.Text
import org.commonmark.node.ThematicBreak

class MarkdownReportRenderer : ReportRenderer {

    override fun render(tables: List<TableReport>, context: RepositoryAuditContext): String {
        val totalTables = tables.size
        // Counts methods across all tables, so tables with 2 and 3 methods give 5 queries.
        val totalQueries = tables.sumOf { it.methods.size }
        val document = Document().apply {
            appendChild(Heading().apply {
                level = 1
                appendChild(Text("Query Optimization Report"))
            })

            appendChild(BlockQuote().apply {
                appendChild(Paragraph().apply {
                    // The date comes from LocalDate.now() in the system default zone, so the same
                    // input renders differently on different days.
                    appendChild(
                        Text(
                            "${LocalDate.now()} | ${context.repositories.size} repositories | $totalTables tables | $totalQueries queries"
                        )
                    )
                })
            })

            // Each table opens with a thematic break, which serializes as "---" between it and the
            // previous block.
            tables.forEach { table ->
                appendChild(ThematicBreak())
                appendChild(Heading().apply {
                    level = 2
                    appendChild(Code().apply { literal = table.tableName })
                })

                table.methods.forEach { method ->
                    appendChild(Heading().apply {
                        level = 3
                        appendChild(Code().apply { literal = method.methodName })
                        appendChild(Text(" — "))
                        appendChild(Code().apply { literal = method.repository })
                    })

                    appendChild(Paragraph().apply {
                        appendChild(StrongEmphasis().apply {
                            appendChild(Text("Kotlin Code Snippet"))
                        })
                    })

                    appendChild(FencedCodeBlock().apply {
                        info = "kotlin"
                        // A blank snippet becomes "(not available)" so the code fence is never
                        // empty.
                        literal = sourceSnippetLiteral(method.sourceSnippet)
                    })

                    appendChild(FencedCodeBlock().apply {
                        info = "sql"
                        // serializeBlock trims this trailing newline again before it writes the
                        // closing fence.
                        literal = "${method.sql}\n"
                    })

                    appendChild(Paragraph().apply {
                        appendChild(StrongEmphasis().apply {
                            appendChild(Text("Raw EXPLAIN ANALYZE Output"))
                        })
                    })

                    appendChild(FencedCodeBlock().apply {
                        info = "text"
                        literal = explainOutputLiteral(method.analysis.executionPlan.rawOutput)
                    })

                    val analysis = method.analysis
                    // A null time shows as an em dash; otherwise it gets two decimals, so 1.234
                    // becomes "1.23 ms". String.format uses the default locale, so the decimal
                    // separator can differ.
                    val planning = analysis.executionPlan.planningTime?.let { "%.2f ms".format(it) } ?: "—"
                    val execution = analysis.executionPlan.executionTime?.let { "%.2f ms".format(it) } ?: "—"
                    val metricsMarkdown = buildString {
                        appendLine("| Metric | Value |")
                        appendLine("|--------|-------|")
                        appendLine("| Score | **${analysis.efficiencyScore}**/100 ${scoreVisual(analysis.efficiencyScore)} |")
                        appendLine("| Verdict | ${verdictDisplay(analysis.efficiencyScore)} |")
                        appendLine("| Planning | $planning |")
                        // The last row uses append instead of appendLine, so the table has no
                        // trailing newline, like the trimmed tables below.
                        append("| Execution | $execution |")
                    }
                    // The table is prebuilt text, so it is wrapped in a node that serializeBlock
                    // emits verbatim.
                    appendChild(RawMarkdownBlock(metricsMarkdown))

                    appendChild(BlockQuote().apply {
                        appendChild(Paragraph().apply {
                            appendChild(Text(analysis.summary))
                        })
                    })

                    // The heading and the table are skipped entirely when there are no
                    // bottlenecks; suggestions follow the same rule.
                    if (analysis.bottlenecks.isNotEmpty()) {
                        appendChild(Paragraph().apply {
                            appendChild(StrongEmphasis().apply {
                                appendChild(Text("Bottlenecks"))
                            })
                        })

                        // trimEnd drops the final newline, so joining blocks with "\n\n" leaves
                        // exactly one blank line between them.
                        val bottlenecksMarkdown = buildString {
                            appendLine("| Severity | Node | Description | Suggestion |")
                            appendLine("|----------|------|-------------|------------|")
                            analysis.bottlenecks.forEach { bottleneck ->
                                appendLine(
                                    "| ${severityDisplay(bottleneck.severity)} | ${bottleneck.nodeType} | ${escapeMarkdownCell(bottleneck.description)} | ${escapeMarkdownCell(bottleneck.suggestion)} |"
                                )
                            }
                        }.trimEnd()
                        appendChild(RawMarkdownBlock(bottlenecksMarkdown))
                    }

                    if (analysis.suggestions.isNotEmpty()) {
                        appendChild(Paragraph().apply {
                            appendChild(StrongEmphasis().apply {
                                appendChild(Text("Suggestions"))
                            })
                        })

                        val suggestionsMarkdown = buildString {
                            appendLine("| Severity | Type | Description | SQL |")
                            appendLine("|----------|------|-------------|-----|")
                            analysis.suggestions.forEach { suggestion ->
                                val sql = suggestion.suggestedSql?.let { "`${escapeMarkdownCell(it)}`" } ?: "—"
                                appendLine(
                                    "| ${severityDisplay(suggestion.severity)} | ${suggestion.type} | ${escapeMarkdownCell(suggestion.description)} | $sql |"
                                )
                            }
                        }.trimEnd()
                        appendChild(RawMarkdownBlock(suggestionsMarkdown))
                    }
                }
            }
        }

        return serializeDocument(document)
    }

    /**
     * A pipe would split the cell and a newline would end the row, so "a|b\nc" becomes "a\|b c".
     */
    private fun escapeMarkdownCell(text: String): String =
        text.replace("|", "\\|").replace("\n", " ")

    /**
     * Trailing whitespace is removed, blank output becomes a placeholder, and the result always
     * ends with exactly one newline.
     */
    private fun explainOutputLiteral(rawOutput: String): String {
        val normalized = rawOutput.trimEnd()
        return if (normalized.isBlank()) "(not available)\n" else "$normalized\n"
    }

    private fun sourceSnippetLiteral(sourceSnippet: String): String {
        val normalized = sourceSnippet.trimEnd()
        return if (normalized.isBlank()) "(not available)\n" else "$normalized\n"
    }

    /**
     * Blocks that serialize to blank text are dropped so they add no empty gaps between blocks.
     */
    private fun serializeDocument(document: Node): String =
        children(document)
            .map { serializeBlock(it) }
            .filter { it.isNotBlank() }
            .joinToString("\n\n")

    /**
     * Heading levels are clamped to 1..6, the range Markdown headings allow. A block quote puts ">
     * " before each child block, and any unknown node falls back to its trimmed inline text.
     */
    private fun serializeBlock(node: Node): String = when (node) {
        is Heading -> "#".repeat(node.level.coerceIn(1, 6)) + " " + serializeInline(node)
        is Paragraph -> serializeInline(node)
        is FencedCodeBlock -> "```" + (node.info ?: "") + "\n" + node.literal.trimEnd() + "\n```"
        is BlockQuote -> children(node).joinToString("\n") { "> " + serializeBlock(it) }
        is ThematicBreak -> "---"
        is RawMarkdownBlock -> node.markdown
        else -> serializeInline(node).trim()
    }

    /**
     * Text is copied as it stands, code is wrapped in backticks and strong emphasis in "**" around
     * its recursed content; any other node is flattened to its children's text.
     */
    private fun serializeInline(parent: Node): String = buildString {
        children(parent).forEach { child ->
            when (child) {
                is Text -> append(child.literal)
                is Code -> append("`").append(child.literal).append("`")
                is StrongEmphasis -> append("**").append(serializeInline(child)).append("**")
                else -> append(serializeInline(child))
            }
        }
    }

    /**
     * Walks the firstChild and next links into a list, which gives the serializers an ordered list
     * of children to map over.
     */
    private fun children(node: Node): List<Node> {
        val result = mutableListOf<Node>()
        var child = node.firstChild
        while (child != null) {
            result += child
            child = child.next
        }
        return result
    }

    /**
     * 80 and above is efficient, 50 to 79 needs optimization, and anything lower is critical; for
     * example, 65 gives "⚠️ Needs Optimization".
     */
    private fun verdictDisplay(score: Int): String = when {
        score >= 80 -> "✅ Efficient"
        score >= 50 -> "⚠️ Needs Optimization"
        else -> "❌ Critical"
    }

    /**
     * Uses the same thresholds as verdictDisplay but returns only the icon, so both must change
     * together.
     */
    private fun scoreVisual(score: Int): String = when {
        score >= 80 -> "✅"
        score >= 50 -> "⚠️"
        else -> "❌"
    }

    /**
     * This when is exhaustive over the enum, so adding a SeverityLevel constant causes a compile
     * error here until it is mapped.
     */
    private fun severityDisplay(severity: SeverityLevel): String = when (severity) {
        SeverityLevel.INFO -> "✅ INFO"
        SeverityLevel.WARNING -> "⚠️ WARNING"
        SeverityLevel.CRITICAL -> "❌ CRITICAL"
    }
}
