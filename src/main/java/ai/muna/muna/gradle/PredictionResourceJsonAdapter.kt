/*
 * Reads and writes PredictionResource as a JSON object with keys type, url and name, using one
 * string adapter for the two required fields and a nullable one for name. fromJson gathers values
 * into locals and ignores unknown keys. It builds the object only after endObject, so missing
 * required keys fail at that point.
 */
package ai.muna.muna.gradle

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * JSON adapter for [PredictionResource].
 *
 * @see PredictionResource
 */
class PredictionResourceJsonAdapter(moshi: Moshi) : JsonAdapter<PredictionResource>() {
  /**
   * Positions 0 to 2 match the branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("type", "url", "name")
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "type")
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "name")

  /**
   * 40 is the exact length: 21 prefix characters, 18 for the class name and one parenthesis.
   */
  override fun toString(): String = buildString(40) {
    append("GeneratedJsonAdapter(").append("PredictionResource").append(')')
  }

  override fun fromJson(reader: JsonReader): PredictionResource {
    var type: String? = null
    var url: String? = null
    var name: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        // type and url reject explicit nulls here; a missing key is reported later by
        // missingProperty.
        0 -> type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type",
            "type", reader)
        1 -> url = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("url", "url",
            reader)
        2 -> name = nullableStringAdapter.fromJson(reader)
      }
    }
    reader.endObject()
    // For {"type":"a"} the url check throws, while name stays null whenever it is absent.
    return PredictionResource(
        type = type ?: throw Util.missingProperty("type", "type", reader),
        url = url ?: throw Util.missingProperty("url", "url", reader),
        name = name
    )
  }

  override fun toJson(writer: JsonWriter, value_: PredictionResource?) {
    // Callers that need null output must wrap this adapter with nullSafe.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("type")
    stringAdapter.toJson(writer, value_.type)
    writer.name("url")
    stringAdapter.toJson(writer, value_.url)
    writer.name("name")
    nullableStringAdapter.toJson(writer, value_.name)
    writer.endObject()
  }
}
