// Stand-in for the servers the app calls (calendar.example, daystack.example, dl.vendor.example):
// OkHttp's MockWebServer over HTTPS on 127.0.0.1:443 with the certificate in stubs/server. It
// answers from the data its caller gives: the widget data for the given bearer token (401 for any
// other), the release description, the release APK; or the caller's own response for a path.
package host

import java.io.FileInputStream
import java.net.InetAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okio.Buffer

object StubServer {
    @JvmField var widgetToken: String? = null
    @JvmField var widgetData: String? = null
    @JvmField var release: String? = null
    @JvmField var apk: ByteArray? = null
    /** Responses by path that take the place of the data above. */
    @JvmField val responses = HashMap<String, MockResponse>()
    @JvmField val requests = java.util.concurrent.LinkedBlockingQueue<RecordedRequest>()
    private var server: MockWebServer? = null

    @JvmStatic
    fun reset() {
        widgetToken = null; widgetData = null; release = null; apk = null
        responses.clear(); requests.clear()
    }

    @JvmStatic
    @Synchronized
    fun start() {
        if (server != null) return
        val keyStore = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("stub.keystore")).use { keyStore.load(it, "changeit".toCharArray()) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore, "changeit".toCharArray())
        val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        server = MockWebServer().apply {
            useHttps(tls.socketFactory)
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    requests.add(request)
                    return answer(request)
                }
            }
            start(InetAddress.getByName("127.0.0.1"), 443)
        }
    }

    private fun answer(request: RecordedRequest): MockResponse {
        val url = request.url
        responses[url.encodedPath]?.let { return it }
        val missing = MockResponse.Builder().code(404).build()
        return when {
            url.host == "calendar.example" && url.encodedPath == "/api/widget/data" ->
                if (widgetToken == null || request.headers["Authorization"] != "Bearer $widgetToken") {
                    MockResponse.Builder().code(401).build()
                } else {
                    widgetData?.let { MockResponse.Builder().body(it).build() } ?: missing
                }
            url.host == "daystack.example" && url.encodedPath == "/api/app/release" ->
                release?.let { MockResponse.Builder().body(it).build() } ?: missing
            url.host == "dl.vendor.example" && url.encodedPath.startsWith("/android/") ->
                apk?.let { MockResponse.Builder().body(Buffer().write(it)).build() } ?: missing
            else -> missing
        }
    }
}
