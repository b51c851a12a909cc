/*
 * Converts CreatePredictionInput to and from a JSON object with two string fields, tag and
 * clientId, using one String adapter from the Moshi instance for both. Reading collects each value
 * into a nullable local and builds the object only after the whole JSON object is consumed, so the
 * order of fields in the input does not matter.
 */
package ai.muna.muna.gradle

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class CreatePredictionInputJsonAdapter(
    moshi: Moshi
) : JsonAdapter<CreatePredictionInput>() {
    /**
     * The option order is what the when branches in fromJson depend on: index 0 is tag and index 1
     * is clientId.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("tag", "clientId")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "tag")

    override fun toString(): String = buildString(43) {
        append("GeneratedJsonAdapter(").append("CreatePredictionInput").append(')')
    }

    override fun fromJson(reader: JsonReader): CreatePredictionInput {
        var tag: String? = null
        var clientId: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns -1 for a name that is not in options, and that name and its value
            // are skipped, so extra fields are ignored.
            when (reader.selectName(this.options)) {
                // An explicit JSON null throws here straight away, while an absent key is only
                // caught when the object is built after endObject.
                0 -> tag = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("tag",
                        "tag", reader)
                1 -> clientId = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "clientId", "clientId", reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return CreatePredictionInput(
            tag = tag ?: throw Util.missingProperty("tag", "tag", reader),
            clientId = clientId ?: throw Util.missingProperty("clientId", "clientId", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: CreatePredictionInput?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("tag")
        this.stringAdapter.toJson(writer, value_.tag)
        writer.name("clientId")
        this.stringAdapter.toJson(writer, value_.clientId)
        writer.endObject()
    }
}
