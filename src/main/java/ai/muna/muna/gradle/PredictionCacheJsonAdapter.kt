/*
 * Converts a PredictionCache to and from a JSON object with one predictions key. A list adapter
 * that Moshi provides handles the Prediction elements.
 */
package ai.muna.muna.gradle

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class PredictionCacheJsonAdapter(
    moshi: Moshi
) : JsonAdapter<PredictionCache>() {
    private val options: JsonReader.Options = JsonReader.Options.of("predictions")

    /**
     * This adapter is resolved once, from a parameterized List<Prediction> type, through the same
     * Moshi instance.
     */
    private val listOfPredictionAdapter: JsonAdapter<List<Prediction>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, Prediction::class.java), setOf(),
            "predictions")

    override fun toString(): String = "GeneratedJsonAdapter(PredictionCache)"

    override fun fromJson(reader: JsonReader): PredictionCache {
        var predictions: List<Prediction>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null for predictions is rejected here, while an empty array gives an
                // empty list.
                0 -> predictions = listOfPredictionAdapter.fromJson(reader) ?:
                    throw Util.unexpectedNull("predictions", "predictions", reader)
                -1 -> {
                    // Other keys are skipped with their values, so {"version":1,"predictions":[]}
                    // reads as an empty cache.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Reaching the end without a predictions key throws a missing-property error.
        return PredictionCache(predictions ?: throw Util.missingProperty("predictions", "predictions", reader))
    }

    override fun toJson(writer: JsonWriter, value_: PredictionCache?) {
        // A null value is rejected, so callers that need null output must wrap this adapter with
        // nullSafe.
        value_ ?: throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("predictions")
        // The predictions key is always written, even for an empty list.
        listOfPredictionAdapter.toJson(writer, value_.predictions)
        writer.endObject()
    }
}
