// Stand-in of the backend that cannot be had here: its HTTP routing (the app's REST, the SDK's REST under /sdk/v2/,
// recovery certificate files, uploads) over the in-memory state.
package com.welnevan.backend

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.util.UUID

internal class Routes(private val backend: Backend) : Dispatcher() {
    private val store = backend.store
    private val app = AppRoutes(backend)

    /** A parsed request: method, path segments, query, JSON/form fields, multipart fields and files. */
    class Call(val method: String, val path: List<String>, val query: Map<String, String?>, val auth: String?,
               val fields: Map<String, Any?>, val files: Map<String, Upload>)

    override fun dispatch(request: RecordedRequest): MockResponse = try {
        val url = "https://127.0.0.1${request.path}".toHttpUrl()
        val path = url.pathSegments.filter { it.isNotEmpty() }
        if (path == listOf("websocket", "v2")) {
            MockResponse().withWebSocketUpgrade(backend.hub.listener(backend.tokens.check(request.getHeader("Authorization"))))
        } else {
            val call = parse(request, path, url.queryParameterNames.associateWith { url.queryParameter(it) })
            when (path.firstOrNull()) {
                "app" -> app.handle(call)
                "sdk" -> sdk(call)
                "certs" -> cert(path.drop(1).joinToString("/"))
                "uploads", "assets" -> file(path)
                "terms" -> MockResponse().setHeader("Content-Type", "text/html")
                    .setBody("<html><body><h1>Terms of service</h1><p>${store.customer["name"]}</p></body></html>")
                else -> error(404, "no route for ${request.method} ${url.encodedPath}")
            }
        }
    } catch (e: Exception) {
        error(500, e.toString())
    }

    private fun parse(request: RecordedRequest, path: List<String>, query: Map<String, String?>): Call {
        val type = request.getHeader("Content-Type") ?: ""
        val fields = HashMap<String, Any?>()
        val files = HashMap<String, Upload>()
        val body = request.body
        when {
            type.startsWith("multipart/") -> MultipartReader(body, type.substringAfter("boundary=").trim('"')).use { reader ->
                while (true) {
                    val part = reader.nextPart() ?: break
                    val disposition = part.headers["Content-Disposition"] ?: ""
                    val name = Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: continue
                    if (disposition.contains("filename=")) {
                        files[name] = Upload(part.body.readByteArray(), part.headers["Content-Type"] ?: "application/octet-stream")
                    } else fields[name] = part.body.readUtf8()
                }
            }
            type.startsWith("application/x-www-form-urlencoded") && !body.snapshot().utf8().trimStart().startsWith("{") ->
                body.readUtf8().split('&').filter { it.contains('=') }.forEach {
                    fields[java.net.URLDecoder.decode(it.substringBefore('='), "UTF-8")] =
                        java.net.URLDecoder.decode(it.substringAfter('='), "UTF-8")
                }
            else -> fields.putAll(Json.obj(body.readUtf8()))
        }
        return Call(request.method ?: "GET", path, query, request.getHeader("Authorization"), fields, files)
    }

    private fun sdk(call: Call): MockResponse {
        if (call.path.getOrNull(1) != "v2") return error(404, "unknown API version")
        val auth = backend.tokens.check(call.auth)
        if (auth !is Auth.Ok || !backend.userActive(auth.userId)) return error(401, "unauthorized")
        return backend.sync { SdkRoutes(backend, auth.userId).handle(call, call.path.drop(2)) }
    }

    private fun cert(name: String): MockResponse {
        val der = backend.certificateDer
        return when (name) {
            "mobile.der", "hermes/mobile.der" -> bytes(der, "application/x-x509-ca-cert")
            "mobile.signature", "hermes/mobile.signature" -> bytes(backend.tokens.signRecovery(der), "application/octet-stream")
            else -> error(404, "no certificate $name")
        }
    }

    private fun file(path: List<String>): MockResponse {
        val upload = backend.sync { store.uploads[path.last()] }
        if (upload != null) return bytes(upload.bytes, upload.contentType)
        return if (path.first() == "assets") bytes(PIXEL, "image/png") else error(404, "no file ${path.last()}")
    }

    companion object {
        /** A 1x1 grey PNG for the seed's avatar and logo URLs. */
        val PIXEL: ByteArray = java.util.Base64.getDecoder()
            .decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4nGNoAAAAggCBd81ytgAAAABJRU5ErkJggg==")

        fun json(code: Int, body: Any?): MockResponse =
            MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8").setBody(Json.write(body))

        fun error(code: Int, message: String) = json(code, mapOf("error" to message))

        fun empty(code: Int = 204) = MockResponse().setResponseCode(code)

        fun bytes(data: ByteArray, type: String) = MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(data))

        /** 422 {"errors":{"<field>":["<message>"]}} */
        fun invalid(errors: Map<String, List<String>>) = json(422, mapOf("errors" to errors))

        /** 422 {"errors":[{"base":"<message>"}]}: the error-list form that the SDK's message errors read. */
        fun refused(message: String, meta: Map<String, Any?>? = null) =
            json(422, mapOf("errors" to listOf(mapOf("base" to message)), "meta" to meta))

        fun newToken(prefix: String) = "$prefix-" + UUID.randomUUID().toString().substring(0, 8)
    }
}
