/*
 * Gradle task that, for each configured embed and each target Android ABI, asks an HTTP API to
 * create a prediction and downloads that prediction's native library resources into a per-ABI
 * folder under libDir. After the loop it writes every prediction as indented JSON to muna.resolved
 * in assetDir. Both output directories are wiped before any request is sent. The shared Moshi
 * instance supplies the adapters for the request body, the prediction reply, the error reply and
 * the cache.
 */
package ai.muna.muna.gradle

import com.android.build.gradle.AppExtension
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction
import java.io.File
import java.net.URL

/**
 * Task for embedding predictors into Android libraries and assets.
 */
internal abstract class EmbedPredictorsTask: DefaultTask() {

    @get:OutputDirectory
    abstract val assetDir: DirectoryProperty

    @get:OutputDirectory
    abstract val libDir: DirectoryProperty

    @get:Internal
    abstract val extension: Property<MunaExtension>

    @get:Internal
    abstract val moshi: Property<Moshi>

    @get:Internal
    abstract val androidExtension: Property<AppExtension>

    @TaskAction
    fun embed() {
        val assetDir = assetDir.get()
        val libDir = libDir.get()
        val extension = extension.get()
        val embeds = extension.embeds.get()
        val abis = getAbis(androidExtension.get())
        val muna_accessKey = extension.accessKey.getOrNull() ?: ""
        val muna_apiUrl = extension.apiUrl.getOrNull() ?: "https://api.muna.ai/v1"
        val predictions = mutableListOf<Prediction>()
        // Deleting and recreating both directories keeps files from earlier runs out of the
        // outputs, such as libraries for ABIs that are no longer targeted.
        cleanDirectory(assetDir.asFile)
        cleanDirectory(libDir.asFile)
        // Embed predictor for each ABI
        for (embed in embeds) for (abi in abis) {
            // Create predictions for the ABI
            val ndkOut = libDir.dir(abi)
            val tag = embed.tag
            // The server is given the platform and the ABI together, so arm64-v8a is sent as
            // android-arm64-v8a.
            val clientId = "android-$abi"
            // Settings on an embed take precedence over the extension-wide ones, which fall back
            // to the defaults set at the top of the method.
            val embed_apiUrl = embed.apiUrl ?: muna_apiUrl
            val embed_accessKey = embed.accessKey ?: muna_accessKey
            val prediction = createPrediction(tag, clientId, embed_apiUrl, embed_accessKey, moshi.get())
            // Download all DSO resources
            for (resource in prediction.resources) {
                if (resource.type != "dso") continue
                // When a resource has no name, the file name is built from the last segment of the
                // URL path, so a URL ending in /abc123 gives libabc123.so.
                val hash = URL(resource.url).path.substringAfterLast("/")
                val filename = resource.name ?: "lib$hash.so"
                val destination = ndkOut.file(filename).asFile
                // The check rejects names that resolve outside the ABI folder, such as names
                // containing ../, and names that resolve to the folder itself.
                if (!isWithinDirectory(ndkOut.asFile, destination))
                    throw Exception("Muna failed to embed `$tag` predictor because resource name is invalid: $filename")
                downloadResource(resource.url, destination)
            }
            // Add prediction
            prediction.clientId = abi
            predictions.add(prediction)
        }
        // Create and save prediction cache
        val cache = PredictionCache(predictions)
        val adapter: JsonAdapter<PredictionCache> = moshi.get().adapter(PredictionCache::class.java)
            .indent("  ")
        val json = adapter.toJson(cache)
        assetDir.file("muna.resolved").asFile.writeText(json)
    }

    private fun createPrediction(
        tag: String,
        clientId: String,
        apiUrl: String,
        accessKey: String,
        moshi: Moshi
    ): Prediction {
        val client = OkHttpClient()
        val inputAdapter = moshi.adapter(CreatePredictionInput::class.java)
        val outputAdapter = moshi.adapter(Prediction::class.java)
        val errorResponseAdapter = moshi.adapter(ErrorResponse::class.java)
        val body = CreatePredictionInput(tag, clientId)
        val json = inputAdapter.toJson(body)
        val mediaType = "application/json; charset=utf-8".toMediaType()
        val requestBody = RequestBody.create(mediaType, json)
        val request = Request.Builder()
            .url("$apiUrl/predictions")
            .addHeader("Authorization", "Bearer $accessKey")
            .post(requestBody)
            .build()
        // use closes the response on every path, including the throws below. A missing body fails
        // with the status code, and a success body is parsed as a Prediction. For any other body,
        // the first error message is reported, or unknown error if the body has none.
        client.newCall(request).execute().use { response ->
            val responseBody = response.body?.string()
            if (responseBody == null) {
                throw Exception("Muna failed to embed `$tag` predictor with status code: ${response.code}")
            }
            if (response.isSuccessful) {
                return outputAdapter.fromJson(responseBody)!!
            }
            val errorResponse = errorResponseAdapter.fromJson(responseBody)
            val error = errorResponse?.errors?.firstOrNull()?.message ?: "unknown error"
            throw Exception("Muna failed to embed `$tag` predictor with error: $error")
        }
    }

    private fun downloadResource(url: String, destination: File) {
        val client = OkHttpClient()
        val request = Request.Builder().url(url).build()
        // The per-ABI folder is created on the first download, because cleanDirectory only
        // recreated libDir itself.
        destination.parentFile.mkdirs()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw Exception("Muna failed to download prediction resource from $url: $response")
            // The body is streamed straight into the file, and a null body throws.
            response.body?.byteStream()?.use { input ->
                destination.outputStream().use { output ->
                    input.copyTo(output)
                }
            } ?: throw Exception("Empty response body when downloading $url")
        }
    }

    /**
     * The app's defaultConfig NDK abiFilters are used when any are set, so {x86_64} gives
     * [x86_64]; otherwise the defaults are armeabi-v7a and arm64-v8a.
     */
    private fun getAbis(android: AppExtension): List<String> {
        val DEFAULT_ABIS = listOf("armeabi-v7a", "arm64-v8a")
        val abiFilters = android.defaultConfig.ndk.abiFilters
        return if (abiFilters.isNotEmpty()) abiFilters.toList() else DEFAULT_ABIS
    }

    /**
     * Only paths strictly below base pass, compared by whole path elements on canonical paths.
     * With base /out/arm64-v8a, the file /out/arm64-v8a/libx.so passes, while
     * /out/arm64-v8a-x/libx.so and /out/arm64-v8a itself fail.
     */
    private fun isWithinDirectory(base: File, file: File): Boolean {
        val basePath = base.canonicalFile.toPath()
        val filePath = file.canonicalFile.toPath()
        return filePath != basePath && filePath.startsWith(basePath)
    }

    private fun cleanDirectory(dir: File) {
        if (dir.exists()) dir.deleteRecursively()
        dir.mkdirs()
    }
}
