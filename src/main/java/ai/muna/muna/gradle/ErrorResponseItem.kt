/*
 * Holds one error entry's message, which is shown when prediction creation fails.
 */
package ai.muna.muna.gradle

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class ErrorResponseItem(val message: String)
