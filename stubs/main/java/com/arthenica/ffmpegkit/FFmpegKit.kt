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
    fun apply(session: FFmpegSession)
}

fun interface LogCallback {
    fun apply(log: Log)
}

fun interface StatisticsCallback {
    fun apply(statistics: Statistics)
}

class Log internal constructor(val message: String)

class Statistics internal constructor(val videoFrameNumber: Int)

class ReturnCode internal constructor(val value: Int) {
    override fun toString() = value.toString()
}

enum class SessionState { RUNNING, COMPLETED, FAILED }

private inline fun guard(block: () -> Unit) = try {
    block()
} catch (e: Exception) {
    e.printStackTrace()
}

class FFmpegSession internal constructor(private val args: List<String>) {
    @Volatile
    var state = SessionState.RUNNING
        private set
    var returnCode = ReturnCode(-1)
        private set
    var failStackTrace: String? = null
        private set
    @Volatile
    private var process: Process? = null
    @Volatile
    private var cancelled = false

    internal fun cancel() {
        cancelled = true
        process?.destroy()
    }

    internal fun run(done: FFmpegSessionCompleteCallback, log: LogCallback, stats: StatisticsCallback) {
        val outputs = args.mapNotNull { a -> FFmpegKitConfig.outputs.remove(a)?.let { a to it } }
        try {
            // The added -y overwrites an existing output file without asking, which FFmpegKit does
            // only when the command itself has -y.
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
            returnCode = ReturnCode(rc)
            failStackTrace = if (cancelled) "Cancelled" else if (rc != 0) "ffmpeg exited with code $rc: $lastLine" else null
            if (failStackTrace == null) outputs.forEach { (path, open) ->
                File(path).inputStream().use { input ->
                    (open() ?: error("Cannot open the output Uri for writing")).use { input.copyTo(it) }
                }
            }
        } catch (e: Exception) {
            failStackTrace = e.stackTraceToString()
        }
        outputs.forEach { File(it.first).delete() }
        state = if (failStackTrace == null) SessionState.COMPLETED else SessionState.FAILED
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
    ): FFmpegSession {
        // Splits on whitespace only, so a quoted argument that holds spaces becomes several
        // arguments; FFmpegKit's own parser keeps quoted text together.
        val session = FFmpegSession(command.trim().split(Regex("\\s+")))
        FFmpegKitConfig.running.add(session)
        thread(name = "ffmpeg-session", isDaemon = true) { session.run(completeCallback, logCallback, statisticsCallback) }
        return session
    }

    @JvmStatic
    fun cancel() = FFmpegKitConfig.running.forEach { it.cancel() }
}

object FFmpegKitConfig {
    private val counter = AtomicInteger()
    internal val running: MutableSet<FFmpegSession> = ConcurrentHashMap.newKeySet()
    private val pipes: MutableSet<String> = ConcurrentHashMap.newKeySet()
    internal val outputs = ConcurrentHashMap<String, () -> OutputStream?>()

    private fun newFile(context: Context, name: String) =
        File(context.cacheDir, "ffmpegkit_${counter.incrementAndGet()}$name").apply { delete() }.path

    @JvmStatic
    fun registerNewFFmpegPipe(context: Context): String {
        val path = newFile(context, "_pipe")
        val rc = ProcessBuilder("mkfifo", path).redirectErrorStream(true).start().waitFor()
        check(rc == 0) { "mkfifo $path failed with code $rc" }
        pipes.add(path)
        return path
    }

    @JvmStatic
    fun getSafParameterForWrite(context: Context, uri: Uri): String {
        val ext = uri.lastPathSegment?.substringAfterLast('.', "")?.takeIf { it.matches(Regex("[A-Za-z0-9]{1,5}")) }
        val path = newFile(context, if (ext == null) "_out" else "_out.$ext")
        val resolver = context.contentResolver
        outputs[path] = { resolver.openOutputStream(uri) }
        return path
    }

    @JvmStatic
    fun closeFFmpegPipe(pipePath: String) {
        if (pipes.remove(pipePath)) runCatching { RandomAccessFile(pipePath, "rw").close() }
        File(pipePath).delete()
    }
}
