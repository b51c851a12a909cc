/*
 * Holds the list of errors parsed from a failed prediction request's body.
 */
package ai.muna.muna.gradle

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class ErrorResponse(val errors: Array<ErrorResponseItem>)
