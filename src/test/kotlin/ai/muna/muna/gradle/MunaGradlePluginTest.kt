/*
 * Checks that applying the plugin to an Android application build adds the muna extension and, for
 * each variant, a munaEmbedPredictors task in the Muna group whose assets and jniLibs outputs the
 * merge tasks depend on. It also checks that the plugin fails with its own message when the
 * Android application plugin is missing. The two top-level helpers are shared with
 * EmbedPredictorsTaskTest: one writes the build script that both classes load, and the other
 * follows cause links to the innermost throwable.
 */
package ai.muna.muna.gradle

import ai.muna.muna.stubs.Gradle
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File

/** Writes an Android app build that applies the plugin, as a user writes it, into [dir]. */
internal fun writeAppBuild(dir: File, defaultConfig: String, muna: String) {
    // The folder may not exist yet: EmbedPredictorsTaskTest passes dir/app before creating it.
    dir.mkdirs()
    File(dir, "build.gradle").writeText("""
        apply plugin: 'com.android.application'
        apply plugin: 'ai.muna.muna'
        android {
            namespace 'ai.muna.test'
            compileSdk 34
            defaultConfig { $defaultConfig }
        }
        muna { $muna }
    """.trimIndent())
}

/** The message of what [error] was caused by at the bottom, as the user reads it. */
internal fun rootMessage(error: Throwable) = generateSequence(error) { it.cause }.last().message

class MunaGradlePluginTest {

    @TempDir
    lateinit var dir: File

    @Test
    fun `adds the muna block and a task per variant that the variant's assets and jniLibs take in`() {
        writeAppBuild(dir, "", "")
        // load only configures the project, so the tasks exist but none of their actions run.
        val project = Gradle.load(dir)
        assertTrue(project.extensions.getByName("muna") is MunaExtension)
        for (variant in listOf("Debug", "Release")) {
            val task = project.tasks.getByName("munaEmbedPredictors$variant")
            assertEquals("Muna", task.group)
            // Exactly two output folders, each named after the task under build/generated/assets
            // or build/generated/jniLibs.
            assertEquals(
                setOf("assets", "jniLibs").map { File(dir, "build/generated/$it/${task.name}") }.toSet(),
                task.outputs.files.files
            )
            for (merge in listOf("merge${variant}Assets", "merge${variant}JniLibFolders")) {
                val mergeTask = project.tasks.getByName(merge)
                // The task must be a dependency of each merge task, so merging runs after the
                // embed and takes in its files.
                assertTrue(task in mergeTask.taskDependencies.getDependencies(mergeTask), merge)
            }
        }
    }

    @Test
    fun `fails with its own message where the Android application plugin is not applied`() {
        // Only the muna plugin is applied, so evaluation must throw; the assertion compares the
        // deepest cause's message, not Gradle's wrapper.
        File(dir, "build.gradle").writeText("apply plugin: 'ai.muna.muna'")
        val error = assertThrows<Exception> { Gradle.load(dir) }
        assertEquals(
            "Android plugin is not applied to the project '${dir.name}'.",
            rootMessage(error)
        )
    }
}
