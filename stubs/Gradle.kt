/*
 * Stand-in for the `gradle` command, the host this plugin runs in: no runnable Gradle 8 is served
 * here. `main` plays `gradle -p DIR TASK`: it loads DIR/build.gradle into a real Gradle project
 * (ProjectBuilder, on the home that gradle-home.sh lays out), evaluates it as Gradle would, runs
 * the task's actions and reports a failure as Gradle does: its messages and a non-zero exit.
 */
package ai.muna.muna.stubs

import org.gradle.api.Project
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.api.tasks.TaskExecutionException
import org.gradle.testfixtures.ProjectBuilder
import java.io.File
import kotlin.system.exitProcess

object Gradle {

    /** Loads and evaluates the build in [dir], as Gradle's configuration phase does. */
    fun load(dir: File): Project {
        val project = ProjectBuilder.builder()
            .withName(dir.name)
            .withProjectDir(dir)
            .withGradleUserHomeDir(File(dir, "build/gradle-user-home"))
            .build()
        project.apply(mapOf("from" to File(dir, "build.gradle")))
        (project as ProjectInternal).evaluate()
        return project
    }

    /** Loads the build in [dir] and runs the actions of the task named [taskName]. */
    fun run(dir: File, taskName: String): Project {
        val project = load(dir)
        val task = project.tasks.getByName(taskName)
        try {
            task.actions.forEach { it.execute(task) }
        } catch (e: Exception) {
            throw TaskExecutionException(task, e)
        }
        return project
    }
}

fun main(args: Array<String>) {
    if (args.size != 3 || args[0] != "-p") {
        System.err.println("usage: gradle -p DIR TASK")
        exitProcess(2)
    }
    try {
        Gradle.run(File(args[1]).absoluteFile, args[2])
        println("BUILD SUCCESSFUL")
        // Gradle's and the Android Gradle plugin's worker threads would keep the JVM alive.
        exitProcess(0)
    } catch (e: Exception) {
        System.err.println("FAILURE: Build failed with an exception.\n\n* What went wrong:")
        generateSequence<Throwable>(e) { it.cause }.forEachIndexed { depth, cause ->
            System.err.println("  ".repeat(depth) + (if (depth > 0) "> " else "") + cause.message)
        }
        println("BUILD FAILED")
        exitProcess(1)
    }
}
