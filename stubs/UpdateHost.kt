// Stand-in for the app's update host (UpdateChecker), which can't be reached here: a folder served
// over HTTP on 127.0.0.1, as the real host serves latest.json and the APK it names. The app reaches
// it through its own "update_base_override" setting. Start: see README.
package it.nwp.igclogger.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

class UpdateHost(private val dir: File, port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val base: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { ex ->
            val f = File(dir, ex.requestURI.path.removePrefix("/"))
            val ok = ex.requestMethod == "GET" && f.isFile && f.canonicalFile.parentFile == dir.canonicalFile
            val body = if (ok) f.readBytes() else "not found".toByteArray()
            ex.responseHeaders.add("Content-Type", if (f.name.endsWith(".json")) "application/json"
                else "application/vnd.android.package-archive")
            ex.sendResponseHeaders(if (ok) 200 else 404, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    companion object {
        /** Serves the folder given (default stubs/update-host) on the port given (default 8081). */
        @JvmStatic fun main(args: Array<String>) {
            val host = UpdateHost(File(args.getOrElse(0) { "stubs/update-host" }), args.getOrElse(1) { "8081" }.toInt())
            println("update host on ${host.base} serving ${File(args.getOrElse(0) { "stubs/update-host" }).absolutePath}")
        }
    }
}
