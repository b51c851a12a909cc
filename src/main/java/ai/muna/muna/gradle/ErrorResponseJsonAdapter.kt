/*
 * Reads and writes an ErrorResponse as a JSON object with one errors key, which holds an array of
 * ErrorResponseItem. Each element is handled by an adapter that Moshi supplies.
 */
package ai.muna.muna.gradle

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

internal class ErrorResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ErrorResponse>() {
    /**
     * selectName returns 0 for errors and -1 for any other key.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("errors")

    private val arrayOfErrorResponseItemAdapter: JsonAdapter<Array<ErrorResponseItem>> =
        moshi.adapter(Types.arrayOf(ErrorResponseItem::class.java), setOf(), "errors")

    override fun toString(): String = "GeneratedJsonAdapter(ErrorResponse)"

    override fun fromJson(reader: JsonReader): ErrorResponse {
        var errors: Array<ErrorResponseItem>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit null for errors fails here, not later as a missing property.
                0 -> errors = arrayOfErrorResponseItemAdapter.fromJson(reader) ?:
                    throw Util.unexpectedNull("errors", "errors", reader)
                -1 -> {
                    // Unknown keys are skipped along with their values, so extra fields are
                    // tolerated.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // If errors never appeared, as with the input {}, reading fails with a missing-property
        // error.
        return ErrorResponse(errors ?: throw Util.missingProperty("errors", "errors", reader))
    }

    override fun toJson(writer: JsonWriter, value_: ErrorResponse?) {
        value_ ?: throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("errors")
        // The errors key is always written, even when the array is empty.
        arrayOfErrorResponseItemAdapter.toJson(writer, value_.errors)
        writer.endObject()
    }
}
