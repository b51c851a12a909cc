package ai.muna.muna.gradle

import com.squareup.moshi.JsonClass

/**
 * Generated prediction resource.
 *
 * @property type Resource type.
 * @property url Resource URL.
 * @property name Resource name.
 */
@JsonClass(generateAdapter = true)
data class PredictionResource(
  val type: String,
  val url: String,
  val name: String?
)
