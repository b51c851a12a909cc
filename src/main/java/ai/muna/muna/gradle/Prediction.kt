/*
 * A Moshi-serializable prediction record, where only clientId can be reassigned after
 * construction.
 */
package ai.muna.muna.gradle

import com.squareup.moshi.JsonClass

import java.util.Date

@JsonClass(generateAdapter = true)
data class Prediction(
    val id: String,
    val tag: String,
    val resources: List<PredictionResource>,
    val created: Date,
    var clientId: String?
)
