package ai.muna.muna.gradle

import com.squareup.moshi.JsonClass

/**
 * Prediction creation input.
 */
@JsonClass(generateAdapter = true)
internal data class CreatePredictionInput(
    val tag: String,
    val clientId: String
)
