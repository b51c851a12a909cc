/*
 * Adds a muna extension and, for each Android variant, registers an embedding task whose generated
 * directories feed that variant's assets and JNI libraries. The Android application plugin must
 * already be applied, because its extensions are looked up immediately inside apply. All tasks
 * share one Moshi instance with an RFC 3339 Date adapter.
 */
package ai.muna.muna.gradle

import com.android.build.api.variant.AndroidComponentsExtension
import com.android.build.gradle.AppExtension
import com.squareup.moshi.Moshi
import com.squareup.moshi.adapters.Rfc3339DateJsonAdapter

import java.util.Date

import org.gradle.api.Plugin
import org.gradle.api.Project

class MunaGradlePlugin : Plugin<Project> {

    override fun apply(project: Project) {
        // Add DSL extension
        val extension = project.extensions.create("muna", MunaExtension::class.java)
        // Get Android extension
        val androidExtension = project.extensions.findByName("android") as? AppExtension
            ?: throw IllegalStateException("Android plugin is not applied to the project '${project.name}'.")
        // Variant callbacks need the components API, and if it is absent, configuration stops.
        val androidComponents = project.extensions.findByType(AndroidComponentsExtension::class.java)
            ?: throw IllegalStateException("AndroidComponentsExtension not found. Upgrade your Android Gradle Tools.")
        // Get Moshi
        val moshi = Moshi.Builder()
            .add(Date::class.java, Rfc3339DateJsonAdapter())
            .build()
        // Create tasks
        androidComponents.onVariants(androidComponents.selector().all()) { variant ->
            // Create task
            val variantName = variant.name.capitalize()
            // Task names carry the capitalized variant name, so the variant debug gives
            // munaEmbedPredictorsDebug.
            val embedPredictorsTask = project.tasks.register("munaEmbedPredictors$variantName", EmbedPredictorsTask::class.java) { task ->
                task.group = "Muna"
                task.description = "Embed predictors into the app bundle."
                task.extension.set(extension)
                task.androidExtension.set(androidExtension)
                task.moshi.set(moshi)
                // The task is never considered up to date, so it runs on every build.
                task.outputs.upToDateWhen { false }
            }
            // Configure
            variant.sources.assets?.addGeneratedSourceDirectory(embedPredictorsTask, EmbedPredictorsTask::assetDir)
            // Registering both outputs as generated source directories makes the variant consume
            // them and depend on this task, and a null source set skips registration.
            variant.sources.jniLibs?.addGeneratedSourceDirectory(embedPredictorsTask, EmbedPredictorsTask::libDir)
        }
    }
}
