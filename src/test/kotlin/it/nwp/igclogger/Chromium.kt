/*
 * Each page test writes a copy of the page, with the bridge stub and a result script spliced in,
 * into a temporary folder. It then runs that copy once in a headless Chromium process with
 * --dump-dom and parses the JSON left in a pre element out of the printed DOM. Run carries the
 * scenario's result and every bridge call in the order made.
 */
package it.nwp.igclogger

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit

/**
 * Runs an app page (src/main/assets) in headless Chromium with a stand-in for the app's "Android"
 * bridge: its getters answer [values] (taken from the real Bridge), every call is recorded. The
 * [scenario] script runs after the page and resolves to a JSON result.
 */
object Chromium {
    /**
     * Each call is a JSON array: the bridge method name followed by the arguments the page passed.
     */
    class Run(val result: JSONObject, val calls: List<JSONArray>) {
        fun calls(name: String) = calls.filter { it.getString(0) == name }
    }

    fun run(page: String, values: Map<String, Any?>, scenario: String): Run {
        val dir = Files.createTempDirectory("page").toFile()
        // For values mapOf("x" to 3) the stub gains
        // x:function(){__calls.push(['x'].concat(...));return 3;}. A string value comes back
        // quoted, and null comes back as JSON null.
        val stub = buildString {
            append("<script>window.__calls=[];window.Android={")
            values.forEach { (k, v) ->
                append(k).append(":function(){__calls.push(['").append(k).append("'].concat([].slice.call(arguments)));return ")
                append(JSONObject.wrap(v).let { if (it is String) JSONObject.quote(it) else it.toString() }).append(";},")
            }
            append("};</script>")
        }
        // The stub goes right after the first <head>, so it exists before any page script runs.
        // The result pre and the scenario go before </body>. A thrown error or a rejected promise
        // is stored as result.error.
        val html = File("src/main/assets/$page").readText()
            .replaceFirst("<head>", "<head>$stub")
            .replace("</body>", """<pre id="__result"></pre><script>
                Promise.resolve().then(function () { $scenario }).then(function (r) {
                  document.getElementById('__result').textContent = JSON.stringify({ result: r, calls: __calls });
                }, function (e) { document.getElementById('__result').textContent = JSON.stringify({ result: { error: String(e && e.stack || e) }, calls: __calls }); });
                </script></body>""")
        val file = File(dir, page).apply { writeText(html) }
        // Virtual time lets page timers of up to 20 s run without waiting in real time.
        val p = ProcessBuilder("chromium", "--headless", "--no-sandbox", "--disable-gpu", "--disable-quic", "--no-first-run",
            "--disable-background-networking", "--disable-component-update", "--disable-sync",
            "--user-data-dir=${File(dir, "profile")}", "--window-size=720,1280", "--virtual-time-budget=20000",
            "--dump-dom", file.toURI().toString()).redirectError(File(dir, "stderr")).start()
        // Standard output is read to the end before waitFor, so a large DOM cannot fill the pipe
        // and stall the process.
        val out = p.inputStream.bufferedReader().readText()
        check(p.waitFor(60, TimeUnit.SECONDS)) { "chromium did not finish" }
        // The JSON is HTML-escaped in the dumped DOM. &amp; is undone last so that an escaped
        // entity such as &amp;lt; is not decoded twice.
        val json = Regex("<pre id=\"__result\">(.*?)</pre>", RegexOption.DOT_MATCHES_ALL).find(out)?.groupValues?.get(1)
            ?.replace("&lt;", "<")?.replace("&gt;", ">")?.replace("&quot;", "\"")?.replace("&amp;", "&")
        check(!json.isNullOrBlank()) { "no result from the page: " + File(dir, "stderr").readText().takeLast(2000) }
        val o = JSONObject(json)
        val calls = o.getJSONArray("calls").let { a -> (0 until a.length()).map { a.getJSONArray(it) } }
        dir.deleteRecursively()
        return Run(o.getJSONObject("result"), calls)
    }
}
