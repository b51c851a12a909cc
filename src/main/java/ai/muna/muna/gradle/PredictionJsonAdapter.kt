/*
 * Converts Prediction objects to and from JSON objects through Moshi, using child adapters that
 * are fetched once from the Moshi instance when the adapter is built. Reading puts each known
 * key's value into a local variable and skips every other key. The Prediction is built only after
 * the object closes, so missing required keys are found at that point. Writing emits all five keys
 * in a fixed order, and the resources list is handed to a list adapter whose elements Moshi
 * resolves as PredictionResource.
 */
package ai.muna.muna.gradle

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.util.Date

/**
 * JSON adapter for [Prediction], auto-generated.
 *
 * @param moshi Moshi.
 *
 * @see Prediction
 */
class PredictionJsonAdapter(moshi: Moshi) : JsonAdapter<Prediction>() {
  /**
   * Order matters: selectName returns 0 for "id" through 4 for "clientId", and each index matches
   * a branch in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "tag", "resources",
      "created", "clientId")
  /**
   * One non-null string adapter serves both id and tag.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "id")
  private val listOfPredictionResourceAdapter: JsonAdapter<List<PredictionResource>> =
      moshi.adapter(Types.newParameterizedType(List::class.java,
      PredictionResource::class.java), emptySet(), "resources")
  private val dateAdapter: JsonAdapter<Date> = moshi.adapter(Date::class.java, emptySet(),
      "created")
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "clientId")

  /**
   * Capacity 32 fits the result exactly: 21 prefix characters, 10 for the class name and the
   * closing parenthesis.
   */
  override fun toString(): String = buildString(32) {
    append("GeneratedJsonAdapter(").append("Prediction").append(')')
  }

  override fun fromJson(reader: JsonReader): Prediction {
    var id: String? = null
    var tag: String? = null
    var resources: List<PredictionResource>? = null
    var created: Date? = null
    var clientId: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // If a key appears twice, the later value overwrites the earlier one.
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        // An explicit JSON null for a required field throws here, while an absent field is caught
        // after the loop by missingProperty.
        0 -> id = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("id", "id", reader)
        1 -> tag = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("tag", "tag", reader)
        2 -> resources = listOfPredictionResourceAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("resources", "resources", reader)
        3 -> created = dateAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("created", "created", reader)
        // clientId may be null or absent, so no null check follows.
        4 -> clientId = nullableStringAdapter.fromJson(reader)
      }
    }
    reader.endObject()
    // A required local that is still null means its key never appeared; for example, an object
    // with only "id" fails on tag.
    return Prediction(
        id = id ?: throw Util.missingProperty("id", "id", reader),
        tag = tag ?: throw Util.missingProperty("tag", "tag", reader),
        resources = resources ?: throw Util.missingProperty("resources", "resources", reader),
        created = created ?: throw Util.missingProperty("created", "created", reader),
        clientId = clientId
    )
  }

  override fun toJson(writer: JsonWriter, value_: Prediction?) {
    // A null Prediction is rejected rather than written as JSON null.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    stringAdapter.toJson(writer, value_.id)
    writer.name("tag")
    stringAdapter.toJson(writer, value_.tag)
    writer.name("resources")
    listOfPredictionResourceAdapter.toJson(writer, value_.resources)
    writer.name("created")
    dateAdapter.toJson(writer, value_.created)
    writer.name("clientId")
    nullableStringAdapter.toJson(writer, value_.clientId)
    writer.endObject()
  }
}
