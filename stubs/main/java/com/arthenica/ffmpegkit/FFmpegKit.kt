// Stand-in for FFmpegKit (com.arthenica.ffmpegkit): runs each command with Debian's /usr/bin/ffmpeg; pipes are FIFOs, content Uris are written through temporary files.
package com.arthenica.ffmpegkit

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.OutputStream
import java.io.RandomAccessFile
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

fun interface FFmpegSessionCompleteCallback {
    fun apply(session: e_2)
}

fun interface LogCallback {
    fun apply(log: Log)
}

fun interface StatisticsCallback {
    fun apply(statistics: Statistics)
}

class Log internal constructor(private val message: String) {
    fun a() = message
}

class Statistics internal constructor(private val videoFrameNumber: Int) {
    fun a() = videoFrameNumber
}

class o_2 internal constructor(private val value: Int) {
    fun a() = value
    override fun toString() = value.toString()
}

enum class q_2 { RUNNING, COMPLETED, FAILED }

private inline fun guard(block: () -> Unit) = try {
    block()
} catch (e: Exception) {
    e.printStackTrace()
}

class e_2 internal constructor(private val args: List<String>) {
    @Volatile
    private var state = q_2.RUNNING
    private var returnCode = o_2(-1)
    private var failMessage: String? = null
    @Volatile
    private var process: Process? = null
    @Volatile
    private var cancelled = false

    fun l() = state
    fun k() = returnCode
    fun i() = failMessage

    internal fun cancel() {
        cancelled = true
        process?.destroy()
    }

    internal fun run(done: FFmpegSessionCompleteCallback, log: LogCallback, stats: StatisticsCallback) {
        val outputs = args.mapNotNull { a -> FFmpegKitConfig.outputs.remove(a)?.let { a to it } }
        try {
            val p = ProcessBuilder(listOf("/usr/bin/ffmpeg", "-hide_banner", "-y", "-nostdin", "-nostats", "-progress", "pipe:1") + args).start()
            process = p
            if (cancelled) p.destroy()
            var lastLine = ""
            val errors = thread(isDaemon = true) {
                runCatching { p.errorStream.bufferedReader().forEachLine { lastLine = it; guard { log.apply(Log(it)) } } }
            }
            runCatching {
                p.inputStream.bufferedReader().forEachLine { line ->
                    if (line.startsWith("frame=")) line.substring(6).trim().toIntOrNull()?.let { guard { stats.apply(Statistics(it)) } }
                }
            }
            errors.join()
            val rc = p.waitFor()
            returnCode = o_2(rc)
            failMessage = if (cancelled) "Cancelled" else if (rc != 0) "ffmpeg exited with code $rc: $lastLine" else null
            if (failMessage == null) outputs.forEach { (path, open) ->
                File(path).inputStream().use { input ->
                    (open() ?: error("Cannot open the output Uri for writing")).use { input.copyTo(it) }
                }
            }
        } catch (e: Exception) {
            failMessage = e.stackTraceToString()
        }
        outputs.forEach { File(it.first).delete() }
        state = if (failMessage == null) q_2.COMPLETED else q_2.FAILED
        FFmpegKitConfig.running.remove(this)
        guard { done.apply(this) }
    }
}

object FFmpegKit {
    @JvmStatic
    fun executeAsync(
        command: String,
        completeCallback: FFmpegSessionCompleteCallback,
        logCallback: LogCallback,
        statisticsCallback: StatisticsCallback
    ): e_2 {
        val session = e_2(command.trim().split(Regex("\\s+")))
        FFmpegKitConfig.running.add(session)
        thread(name = "ffmpeg-session", isDaemon = true) { session.run(completeCallback, logCallback, statisticsCallback) }
        return session
    }
}

object FFmpegKitConfig {
    private val counter = AtomicInteger()
    internal val running: MutableSet<e_2> = ConcurrentHashMap.newKeySet()
    private val pipes: MutableSet<String> = ConcurrentHashMap.newKeySet()
    internal val outputs = ConcurrentHashMap<String, () -> OutputStream?>()

    private fun newFile(context: Context, name: String) =
        File(context.cacheDir, "ffmpegkit_${counter.incrementAndGet()}$name").apply { delete() }.path

    @JvmStatic
    fun s(context: Context): String {
        val path = newFile(context, "_pipe")
        val rc = ProcessBuilder("mkfifo", path).redirectErrorStream(true).start().waitFor()
        check(rc == 0) { "mkfifo $path failed with code $rc" }
        pipes.add(path)
        return path
    }

    @JvmStatic
    fun n(context: Context, uri: Uri): String {
        val ext = uri.lastPathSegment?.substringAfterLast('.', "")?.takeIf { it.matches(Regex("[A-Za-z0-9]{1,5}")) }
        val path = newFile(context, if (ext == null) "_out" else "_out.$ext")
        val resolver = context.contentResolver
        outputs[path] = { resolver.openOutputStream(uri) }
        return path
    }

    @JvmStatic
    fun f(pipePath: String) {
        if (pipes.remove(pipePath)) runCatching { RandomAccessFile(pipePath, "rw").close() }
        File(pipePath).delete()
    }

    @JvmStatic
    fun e() = running.forEach { it.cancel() }
}
