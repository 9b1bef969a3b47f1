/*
 * Starts the optimizer's entry points in a child JVM against a fresh copy of the sample workspace
 * and checks exit codes, combined console output and the files written. workspace() makes the copy
 * inside the per-test temp directory, and run() launches a main class with the test's own
 * classpath and a system property naming that copy. Before launching, it strips the mode and API
 * variables inherited from the host and adds the test's own. The tests cover a successful
 * multi-agent audit, the startup checks of LayerProofAuditor and a failing Gradle task.
 */
package com.altatix.query.optimizer.runner

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.util.concurrent.TimeUnit
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * Runs the programs as a user does: a separate JVM on a copy of the sample workspace, with the
 * stand-in agents on the PATH (set by the build for the tests).
 */
class RunnerEndToEndTest {
    /**
     * Injected anew for each test, so copies and generated files never carry over between tests.
     */
    @TempDir
    lateinit var temp: Path

    private fun workspace(): Path {
        val source = Paths.get("stubs/workspace")
        val target = temp.resolve("workspace")
        // Files.walk yields each directory before its contents, so Files.copy creates every
        // directory, starting with the root from the empty relative path, before copying files
        // into it. The filter drops any path with a name element "build" or "core", so generated
        // inventories and earlier reports are never copied and the first test's existence checks
        // prove the run wrote them.
        Files.walk(source).use { paths ->
            paths.filter { path -> path.none { it.toString() == "build" || it.toString() == "core" } }.forEach { path ->
                Files.copy(path, target.resolve(source.relativize(path).toString()), StandardCopyOption.COPY_ATTRIBUTES)
            }
        }
        return target
    }

    /**
     * Returns the exit code together with stdout and stderr merged.
     */
    private fun run(program: String, workspace: Path, env: Map<String, String>, vararg args: String): Pair<Int, String> {
        // The class name is resolved under com.altatix.query.optimizer, and args come after it, so
        // they reach the program rather than the JVM.
        val command = listOf(
            Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"),
            "-Dquery.optimizer.workspaceRoot=$workspace",
            "com.altatix.query.optimizer.$program",
        ) + args
        // The working directory is the temp folder, not the workspace, so the program must find
        // the workspace through the system property.
        val process = ProcessBuilder(command).directory(temp.toFile()).redirectErrorStream(true).apply {
            // Removed first, then env is added, so only the test decides whether MODE and the key
            // are set.
            environment().keys.removeAll(setOf("MODE", "CLAUDE_API_KEY", "CLAUDE_BASE_URL"))
            environment().putAll(env)
        }.start()
        // Reading to end of stream before waitFor keeps draining the pipe, so the child cannot
        // block on a full buffer; a child still running after five minutes fails the assertion.
        val output = process.inputStream.bufferedReader().readText()
        assertTrue(process.waitFor(5, TimeUnit.MINUTES))
        return process.exitValue() to output
    }

    @Test
    fun `the multi-agent auditor bootstraps the inventory and writes a report per table`() {
        val workspace = workspace()

        val (exitCode, output) = run("LayerProofMultiAgentAuditor", workspace, emptyMap())

        assertEquals(0, exitCode, output)
        assertTrue(Files.exists(workspace.resolve("app/build/generated/ksp/main/resources/RepositoryQueryInventory.json")))
        assertTrue("SQL: SELECT * FROM users WHERE users.email = ?" in output)
        assertTrue("TABLE public.products -- est." in output)
        // 6, 2 and 2 match the methods of the sample UserRepository, OrderRepository and
        // ProductRepository, so the users/orders join is expected under orders only.
        listOf("users" to 6, "orders" to 2, "products" to 2).forEach { (table, queries) ->
            val report = workspace.resolve("core/module-query-optimizer/optimizer-of-$table.md").readText()
            assertTrue("| 3 repositories | 1 tables | $queries queries" in report, report)
            // "(actual time=" only appears in plans that were actually executed, not merely
            // estimated.
            assertTrue("(actual time=" in report && "> The plan has " in report, report)
        }
    }

    @Test
    fun `the auditor refuses arguments, a missing or unknown mode and a missing key`() {
        val workspace = workspace()
        // In the first case MODE is valid, so only the "--verbose" argument can cause the refusal;
        // the other cases pass no arguments.
        listOf(
            mapOf("MODE" to "CLI_CLAUDE") to "does not accept CLI arguments",
            emptyMap<String, String>() to "Missing required environment variable: MODE. Supported values: API_CLAUDE",
            mapOf("MODE" to "NOPE") to "Invalid value for MODE: 'NOPE'",
            mapOf("MODE" to "API_CLAUDE") to "Missing required environment variable: CLAUDE_API_KEY",
        ).forEachIndexed { index, (env, message) ->
            val args = if (index == 0) arrayOf("--verbose") else emptyArray()
            val (exitCode, output) = run("LayerProofAuditor", workspace, env, *args)
            assertNotEquals(0, exitCode)
            assertTrue(message in output, output)
        }
    }

    @Test
    fun `a failing inventory task stops the run with its output`() {
        val workspace = workspace()
        // Writing over the copied file keeps the permissions COPY_ATTRIBUTES carried over, so the
        // script stays runnable.
        workspace.resolve("gradlew").writeText("#!/bin/sh\necho 'task exploded' >&2\nexit 3\n")

        val (exitCode, output) = run("LayerProofAuditor", workspace, mapOf("MODE" to "CLI_CLAUDE"))

        assertNotEquals(0, exitCode)
        // The stderr text is visible only because run() merges the error stream.
        assertTrue("Exit code: 3. Output:\ntask exploded" in output, output)
    }
}
