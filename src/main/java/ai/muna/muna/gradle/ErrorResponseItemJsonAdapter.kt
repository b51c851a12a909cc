/*
 * Reads and writes ErrorResponseItem as a JSON object with a single string field, message, using a
 * String adapter from the Moshi instance. Unknown keys are skipped while reading, so error objects
 * that carry extra fields still parse, but a null or missing message throws.
 */
package ai.muna.muna.gradle

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class ErrorResponseItemJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ErrorResponseItem>() {
    private val options: JsonReader.Options = JsonReader.Options.of("message")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "message")

    override fun toString(): String = buildString(39) {
        append("GeneratedJsonAdapter(").append("ErrorResponseItem").append(')')
    }

    override fun fromJson(reader: JsonReader): ErrorResponseItem {
        var message: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                // An explicit null throws here at once, while an absent key is only caught when
                // the object is built after endObject.
                0 -> message = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "message", "message", reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return ErrorResponseItem(
            message = message ?: throw Util.missingProperty("message", "message", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: ErrorResponseItem?) {
        // Null values are refused here, so a caller that needs to write nulls must wrap the
        // adapter with nullSafe.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("message")
        this.stringAdapter.toJson(writer, value_.message)
        writer.endObject()
    }
}
