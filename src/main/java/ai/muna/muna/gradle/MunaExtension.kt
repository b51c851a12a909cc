/*
 * Gradle-managed DSL settings: an access key, an API URL and a list of embeds.
 */
package ai.muna.muna.gradle

import javax.inject.Inject

import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property

abstract class MunaExtension @Inject constructor() {
    abstract val accessKey: Property<String>
    abstract val apiUrl: Property<String>
    abstract val embeds: ListProperty<MunaEmbed>
}
