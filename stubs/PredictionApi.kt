/*
 * Stand-in for the prediction API, a server outside this project that can't be had here. Written
 * from what EmbedPredictorsTask sends and reads: `POST <url>/predictions` with {"tag", "clientId"}
 * answers a prediction whose "dso" resources are the files of the folder <root>/<tag>/<clientId>/,
 * each served back from its own URL. Serves on 127.0.0.1 only.
 */
package ai.muna.muna.stubs

import com.squareup.moshi.Moshi
import com.squareup.moshi.adapters.Rfc3339DateJsonAdapter
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Date
import java.util.UUID

/**
 * Serves the predictors under [root] on [port] (0 for any free one). With [accessKeys] given, a
 * request must carry one of them as its Bearer token.
 */
class PredictionApi(
    private val root: File,
    port: Int = 0,
    private val accessKeys: Set<String> = emptySet()
) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val json = Moshi.Builder().build().adapter(Any::class.java)

    /** The base URL to set as the plugin's apiUrl. */
    val url: String get() = "http://127.0.0.1:${server.address.port}/v1"

    init {
        server.createContext("/v1/predictions", ::createPrediction)
        server.createContext("/v1/resources/", ::downloadResource)
        server.start()
    }

    private fun createPrediction(exchange: HttpExchange) {
        val input = json.fromJson(exchange.requestBody.reader().readText()) as Map<*, *>
        val tag = input["tag"] as String
        val clientId = input["clientId"] as String
        val key = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val files = File(root, "$tag/$clientId").listFiles()?.sorted()
        when {
            accessKeys.isNotEmpty() && key !in accessKeys ->
                respondError(exchange, 401, "Access key is not valid")
            files == null -> respondError(exchange, 404, "Predictor `$tag` has no build for `$clientId`")
            else -> respond(exchange, 200, mapOf(
                "id" to UUID.randomUUID().toString(),
                "tag" to tag,
                "created" to Rfc3339DateJsonAdapter().toJsonValue(Date()),
                "clientId" to clientId,
                "resources" to files.map { file ->
                    mapOf(
                        "type" to "dso",
                        "url" to "$url/resources/$tag/$clientId/${file.name}",
                        "name" to file.name.takeIf { it.startsWith("lib") && it.endsWith(".so") }
                    )
                }
            ))
        }
    }

    private fun downloadResource(exchange: HttpExchange) {
        val file = File(root, exchange.requestURI.path.removePrefix("/v1/resources/"))
        if (!file.isFile) return respondError(exchange, 404, "No resource at ${exchange.requestURI.path}")
        exchange.sendResponseHeaders(200, file.length())
        exchange.responseBody.use { file.inputStream().copyTo(it) }
    }

    private fun respondError(exchange: HttpExchange, status: Int, message: String) =
        respond(exchange, status, mapOf("errors" to listOf(mapOf("message" to message))))

    private fun respond(exchange: HttpExchange, status: Int, body: Any) {
        val bytes = json.toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}

/** `PredictionApi ROOT PORT [ACCESS_KEY...]`: serves until stopped, printing its URL first. */
fun main(args: Array<String>) {
    val api = PredictionApi(File(args[0]), args[1].toInt(), args.drop(2).toSet())
    println(api.url)
}
