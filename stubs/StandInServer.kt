// Stand-in for the servers the app calls and that can't be reached here: Groq's API and its relay
// host (transcriptions, chat completions, models), the promo server and the feedback endpoint.
// It is an HTTPS proxy on 127.0.0.1: the JVM's https.proxyHost/https.proxyPort send the app's own
// URLs to it, and it answers for their host names with the certificate that tools/
// android-resources.sh makes. Every answer is computed from the request. Not app code.
package stubs

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

object StandInServer {
    private const val GROQ_HOSTS = "api.groq.com llm-proxy.example"

    /** API keys that the Groq stand-in accepts; any other gets 401. */
    private val knownKeys = setOf("gsk_standin_key")

    /** Each request as "host path", and the feedback reports received. */
    val requests = CopyOnWriteArrayList<String>()
    val reports = CopyOnWriteArrayList<JSONObject>()

    private var server: MockWebServer? = null

    /** Starts once per class loader, on the port that https.proxyPort names. */
    @Synchronized
    fun ensureStarted() {
        if (server != null) return
        val port = System.getProperty("https.proxyPort")?.toInt() ?: return
        val dir = File(System.getProperty("standin.dir", "target/standin"))
        val store = KeyStore.getInstance("PKCS12").apply {
            File(dir, "standin.p12").inputStream().use { load(it, "standin".toCharArray()) }
        }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(store, "standin".toCharArray()) }
        val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        server = MockWebServer().apply {
            useHttps(tls.socketFactory, true)
            dispatcher = object : Dispatcher() {
                override fun peek() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
                override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
            }
            start(InetAddress.getByName("127.0.0.1"), port)
        }
    }

    /** Takes the server down, as an unreachable network would; ensureStarted brings it back. */
    @Synchronized
    fun stop() {
        server?.shutdown()
        server = null
    }

    private fun answer(request: RecordedRequest): MockResponse {
        if (request.method == "CONNECT") return MockResponse()
        val host = (request.getHeader(":authority") ?: request.getHeader("Host") ?: "").substringBefore(':')
        val path = request.path ?: "/"
        requests.add("$host $path")
        return when {
            host in GROQ_HOSTS.split(' ') -> groq(request, path)
            host == "promo.example" -> promo(path)
            host == "feedback.example" && request.method == "POST" -> feedback(request)
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun groq(request: RecordedRequest, path: String): MockResponse {
        val key = request.getHeader("Authorization")?.removePrefix("Bearer ")
        if (key !in knownKeys) {
            return MockResponse().setResponseCode(401).setBody("""{"error":{"message":"Invalid API Key"}}""")
        }
        // Models come back as an empty list, where Groq lists its models.
        return when (path) {
            "/openai/v1/models" -> MockResponse().setBody("""{"object":"list","data":[]}""")
            "/openai/v1/audio/transcriptions" -> transcription(request)
            "/openai/v1/chat/completions" -> completion(request)
            else -> MockResponse().setResponseCode(404)
        }
    }

    /** A recording here is a file that stands in for speech: its content is what was said. */
    private fun transcription(request: RecordedRequest): MockResponse {
        val type = request.getHeader("Content-Type") ?: ""
        val boundary = type.substringAfter("boundary=", "").ifEmpty { return MockResponse().setResponseCode(400) }
        var said: String? = null
        MultipartReader(request.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val name = part.headers["Content-Disposition"]?.substringAfter("name=\"")?.substringBefore('"')
                val value = part.body.readUtf8()
                if (name == "file") said = value
            }
        }
        val text = said ?: return MockResponse().setResponseCode(400).setBody("no file")
        // Answers plain text whatever response_format the request asks for, while Groq's default
        // is JSON with a text field.
        return MockResponse().setHeader("Content-Type", "text/plain").setBody(text.trim() + "\n")
    }

    /** The clean-up: spaces collapsed, the first letter capitalised and a closing full stop. */
    private fun completion(request: RecordedRequest): MockResponse {
        val body = JSONObject(request.body.readUtf8())
        val messages = body.getJSONArray("messages")
        val user = (0 until messages.length()).map { messages.getJSONObject(it) }
            .last { it.getString("role") == "user" }.getString("content")
        val said = user.substringAfter("<transcription>").substringBefore("</transcription>")
        var cleaned = said.trim().replace(Regex("\\s+"), " ").replaceFirstChar { it.uppercase() }
        if (cleaned.isNotEmpty() && cleaned.last() !in ".!?…") cleaned += "."
        // The reply carries only model and one choice, without the id, usage and finish_reason
        // that Groq's completions include.
        val reply = JSONObject()
            .put("model", body.getString("model"))
            .put("choices", JSONArray().put(JSONObject().put("index", 0)
                .put("message", JSONObject().put("role", "assistant").put("content", cleaned))))
        return MockResponse().setHeader("Content-Type", "application/json").setBody(reply.toString())
    }

    private fun promo(path: String): MockResponse {
        val name = if (path == "/promo.json") "promo.json" else path.removePrefix("/promo/")
        val file = File(System.getProperty("standin.promo", "stubs/promo"), name)
        if (name.contains("..") || !file.isFile) return MockResponse().setResponseCode(404)
        return MockResponse().setBody(Buffer().write(file.readBytes()))
    }

    private fun feedback(request: RecordedRequest): MockResponse {
        val report = try { JSONObject(request.body.readUtf8()) } catch (e: Exception) { null }
        if (report == null || report.optString("message").isBlank()) {
            return MockResponse().setResponseCode(400).setBody("""{"error":"message required"}""")
        }
        reports.add(report)
        return MockResponse().setHeader("Content-Type", "application/json").setBody("""{"ok":true}""")
    }
}
