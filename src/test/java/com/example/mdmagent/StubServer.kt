/*
 * Starts stubs/mdm_server.py on a free loopback port for one test, reads its address from the
 * first output line, then echoes the rest in the background. command and editPolicy work on the
 * same data directory through a second process or direct file edits. close stops the server.
 */
package com.example.mdmagent

import java.io.File
import java.nio.file.Files
import org.json.JSONObject

/** Runs stubs/mdm_server.py on a free loopback port for one test. */
class StubServer(val token: String = "TEST-TOKEN") : AutoCloseable {
    val data: File = Files.createTempDirectory("mdm-stub").toFile()
    private val process = ProcessBuilder("python3", "stubs/mdm_server.py", "serve", "--port", "0", "--token", token, "--data", data.path)
        .redirectErrorStream(true).start()
    val url: String
    private val output = process.inputStream.bufferedReader()

    init {
        // Blocks until the server prints its first line; null means the process ended without
        // output.
        val first = output.readLine() ?: error("Stand-in did not start")
        // The !! throws if that first line holds no loopback address.
        url = Regex("http://127\\.0\\.0\\.1:\\d+").find(first)!!.value
        // Keeps reading the merged output so the pipe does not fill up and block the server.
        Thread { output.forEachLine { println(it) } }.apply { isDaemon = true }.start()
    }

    fun command(type: String, payload: JSONObject): Int {
        val run = ProcessBuilder("python3", "stubs/mdm_server.py", "command", "--data", data.path, type, payload.toString()).start()
        // readText waits for the command process's output to end, then takes the new command's id
        // from its JSON.
        return JSONObject(run.inputStream.bufferedReader().readText()).getInt("id")
    }

    fun result(commandId: Int): JSONObject = JSONObject(File(data, "uploads/command-$commandId-result.json").readText())

    fun editPolicy(change: (JSONObject) -> Unit) {
        val file = File(data, "policy.json")
        // Read-modify-write of the served policy; the next sync sees the change.
        file.writeText(JSONObject(file.readText()).also(change).toString())
    }

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}
