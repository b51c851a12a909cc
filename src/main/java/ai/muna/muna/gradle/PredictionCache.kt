/*
 * Wraps a list of predictions as a JSON root object for Moshi.
 */
package ai.muna.muna.gradle

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PredictionCache(
    val predictions: List<Prediction>
)
