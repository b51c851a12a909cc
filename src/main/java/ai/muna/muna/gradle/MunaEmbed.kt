/*
 * A mutable record of a tag with an optional access key and API URL.
 */
package ai.muna.muna.gradle

data class MunaEmbed(
    var tag: String,
    var accessKey: String? = null,
    var apiUrl: String? = null
)
