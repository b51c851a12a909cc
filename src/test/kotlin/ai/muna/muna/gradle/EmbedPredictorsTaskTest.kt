/*
 * Tests the munaEmbedPredictorsDebug task from start to finish. Each test puts predictor files on
 * disk or serves its own HTTP answers, writes an app build through writeAppBuild, and runs the
 * task through Gradle.run. It then checks either the files in the generated jniLibs and assets
 * folders or the innermost message of the thrown failure. PredictionApi reads predictors from
 * dir/predictors laid out as tag/clientId/file, so writePredictor must run before the task does. A
 * fresh temporary folder per test keeps runs apart.
 */
package ai.muna.muna.gradle

import ai.muna.muna.stubs.Gradle
import ai.muna.muna.stubs.PredictionApi
import com.squareup.moshi.Moshi
import com.squareup.moshi.adapters.Rfc3339DateJsonAdapter
import com.sun.net.httpserver.HttpServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Date

class EmbedPredictorsTaskTest {

    /**
     * JUnit injects a new empty folder before each test, and both the app and the predictors tree
     * live under it.
     */
    @TempDir
    lateinit var dir: File

    private val app get() = File(dir, "app")
    /**
     * The Debug variant task's output folders follow the form build/generated/<kind>/<task name>,
     * which MunaGradlePluginTest also asserts.
     */
    private val libs get() = File(app, "build/generated/jniLibs/munaEmbedPredictorsDebug")
    private val assets get() = File(app, "build/generated/assets/munaEmbedPredictorsDebug")

    private fun writePredictor(path: String) =
        File(dir, "predictors/$path").apply { parentFile.mkdirs(); writeText("bytes of $path") }

    /**
     * Gives every file at any depth as a path relative to folder, sorted so that lists compare in
     * a fixed order, e.g. arm64-v8a/libnamed.so before x86_64/libnamed.so.
     */
    private fun filesUnder(folder: File) =
        folder.walk().filter { it.isFile }.map { it.relativeTo(folder).path }.sorted().toList()

    /**
     * Writes a build with an empty defaultConfig, requires the task run to throw, and returns the
     * bottom cause's message rather than Gradle's wrapping one.
     */
    private fun embedFailure(muna: String): String? {
        writeAppBuild(app, "", muna)
        return rootMessage(assertThrows<Exception> { Gradle.run(app, "munaEmbedPredictorsDebug") })
    }

    @Test
    fun `embeds every predictor for every ABI and lists each prediction in muna resolved`() {
        // Both ABIs go into abiFilters below, so the task is expected to make one prediction per
        // embed per ABI, four in all.
        val abis = listOf("arm64-v8a", "x86_64")
        for (abi in abis) {
            writePredictor("@test/named/android-$abi/libnamed.so")
            writePredictor("@test/nameless/android-$abi/nameless")
        }
        // Each stand-in accepts one key only: the block's, or the second embed's own.
        PredictionApi(File(dir, "predictors"), accessKeys = setOf("block-key")).use { blockApi ->
            PredictionApi(File(dir, "predictors"), accessKeys = setOf("embed-key")).use { embedApi ->
                writeAppBuild(app, "ndk { abiFilters 'arm64-v8a', 'x86_64' }", """
                    accessKey = 'block-key'
                    apiUrl = '${blockApi.url}'
                    embeds = [
                        new ai.muna.muna.gradle.MunaEmbed('@test/named', null, null),
                        new ai.muna.muna.gradle.MunaEmbed('@test/nameless', 'embed-key', '${embedApi.url}'),
                    ]
                """)
                // Plants files in both output folders before the run, including an x86 folder
                // outside abiFilters; the exact file lists asserted afterwards require the task to
                // clear them.
                for (stale in listOf(File(libs, "x86/libold.so"), File(assets, "old.txt")))
                    stale.apply { parentFile.mkdirs(); writeText("left by an earlier run") }
                Gradle.run(app, "munaEmbedPredictorsDebug")
            }
        }
        // The file served for nameless has no lib prefix or .so suffix, so PredictionApi sends no
        // name, and the test expects it saved as libnameless.so in each ABI folder.
        assertEquals(abis.flatMap { listOf("$it/libnamed.so", "$it/libnameless.so") }, filesUnder(libs))
        for (abi in abis) {
            assertEquals("bytes of @test/named/android-$abi/libnamed.so", File(libs, "$abi/libnamed.so").readText())
            assertEquals("bytes of @test/nameless/android-$abi/nameless", File(libs, "$abi/libnameless.so").readText())
        }
        // old.txt must be gone, leaving only the resolved cache.
        assertEquals(listOf("muna.resolved"), filesUnder(assets))
        // The Date adapter lets Moshi read dates written as RFC 3339 text, the form in which
        // PredictionApi sends created.
        val moshi = Moshi.Builder().add(Date::class.java, Rfc3339DateJsonAdapter()).build()
        val cache = moshi.adapter(PredictionCache::class.java).fromJson(File(assets, "muna.resolved").readText())!!
        // Expects embeds in declared order, each across ABIs in abiFilters order: (named,
        // arm64-v8a), (named, x86_64), (nameless, arm64-v8a), (nameless, x86_64).
        assertEquals(
            listOf("@test/named", "@test/nameless").flatMap { tag -> abis.map { tag to it } },
            cache.predictions.map { it.tag to it.clientId }
        )
    }

    @Test
    fun `embeds for armeabi-v7a and arm64-v8a where the app sets no abiFilters`() {
        // An x86_64 build is served too, but with no abiFilters only the two ARM folders are
        // expected.
        for (abi in listOf("armeabi-v7a", "arm64-v8a", "x86_64")) writePredictor("@test/named/android-$abi/libnamed.so")
        PredictionApi(File(dir, "predictors")).use { api ->
            writeAppBuild(app, "", "apiUrl = '${api.url}'; embeds = [new ai.muna.muna.gradle.MunaEmbed('@test/named', null, null)]")
            Gradle.run(app, "munaEmbedPredictorsDebug")
        }
        assertEquals(listOf("arm64-v8a/libnamed.so", "armeabi-v7a/libnamed.so"), filesUnder(libs))
    }

    @Test
    fun `fails with the API's error message`() {
        // Nothing exists under predictors, so the first request gets a 404 whose message the task
        // must pass on word for word; the expected text names android-armeabi-v7a.
        PredictionApi(File(dir, "predictors")).use { api ->
            assertEquals(
                "Muna failed to embed `@test/missing` predictor with error: Predictor `@test/missing` has no build for `android-armeabi-v7a`",
                embedFailure("apiUrl = '${api.url}'; embeds = [new ai.muna.muna.gradle.MunaEmbed('@test/missing', null, null)]")
            )
        }
    }

    @Test
    fun `refuses a resource name that leads out of the ABI folder, and fails on a failed download`() {
        // A server of the test's own, whose predictions name a resource "../libescape.so" or point
        // at a resource that it does not serve.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Port 0 on the loopback address takes any free port, read back here to build the URLs.
        val url = "http://127.0.0.1:${server.address.port}"
        server.createContext("/predictions") { exchange ->
            val tag = Regex("\"tag\":\"([^\"]+)\"").find(exchange.requestBody.reader().readText())!!.groupValues[1]
            // Only @test/escape gets a name containing ../; every other tag gets none, and each
            // resource URL answers 404.
            val name = if (tag == "@test/escape") "\"name\":\"../libescape.so\"," else ""
            val body = """{"id":"1","tag":"$tag","created":"2026-01-01T00:00:00Z",
                "resources":[{"type":"dso",$name"url":"$url/resources/missing"}]}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        // A length of -1 sends the 404 with no body.
        server.createContext("/resources/") { it.sendResponseHeaders(404, -1); it.close() }
        server.start()
        try {
            assertEquals(
                "Muna failed to embed `@test/escape` predictor because resource name is invalid: ../libescape.so",
                embedFailure("apiUrl = '$url'; embeds = [new ai.muna.muna.gradle.MunaEmbed('@test/escape', null, null)]")
            )
            // libs/<abi>/../libescape.so would resolve to libs/libescape.so, so no file there
            // means the name was refused before any write.
            assertFalse(File(libs, "libescape.so").exists())
            val downloadFailure = embedFailure("apiUrl = '$url'; embeds = [new ai.muna.muna.gradle.MunaEmbed('@test/broken', null, null)]")
            // Only the prefix is checked; the text after it comes from the failed download.
            assertTrue(downloadFailure!!.startsWith("Muna failed to download prediction resource from $url/resources/missing: "))
        } finally {
            // Runs even when an assertion fails, so the port is freed.
            server.stop(0)
        }
    }
}
