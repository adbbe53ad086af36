/*
 * Runs as a foreground service that turns a folder of images into an MP4 timelapse with FFmpegKit.
 * onStartCommand reads the frame rate, codec and two tree URIs from the intent, posts a progress
 * notification and calls startRendering. startRendering creates the output file, sorts the images
 * by modification time, starts an asynchronous FFmpeg session that reads from a named pipe, and
 * then writes each decodable image into that pipe as a JPEG. FFmpeg's statistics callback updates
 * the notification and broadcasts progress. Its completion callback closes the pipe, posts a final
 * notification, broadcasts the return code and stops the service through stopRendering.
 */
package com.wellania.timelapse

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFmpegKitConfig
import com.arthenica.ffmpegkit.FFmpegSession
import com.arthenica.ffmpegkit.ReturnCode
import com.arthenica.ffmpegkit.SessionState
import com.arthenica.ffmpegkit.Statistics
import java.io.FileDescriptor
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

class RenderingService : LifecycleService() {

    /**
     * The start, progress and completion notifications all share this channel and notificationId,
     * so each one replaces the one before it.
     */
    val channelId = "Wellania_rendering_id"
    val notificationId = 1254
    /**
     * This value is overwritten from the intent before rendering starts, and the FFmpeg command
     * uses it both as the input frame rate and as the output fps filter.
     */
    private var fps = 1
    /**
     * After onStartCommand maps it, this holds an FFmpeg encoder name such as libx264 or libx265.
     */
    lateinit var codec:String
    private val logTag="RenderingService"

    companion object {
        /**
         * Set to true when a render starts and to false in stopRendering, and only this class can
         * write it.
         */
        var isRendering: Boolean = false
            private set
        /**
         * Set to true in onStartCommand and back to false in handleCompletion.
         */
        var isStarted: Boolean = false
        /**
         * Read at completion: true removes the foreground notification, and false detaches it so
         * it stays visible.
         */
        var isEnabled:Boolean=true
        /**
         * Both the progress broadcasts and the completion broadcast use this one action, and
         * receivers tell them apart by the extra they carry.
         */
        val broadcastAction: String = "com.wellania.renderingservice"
    }

    /**
     * Both folders are assigned in onStartCommand before startRendering reads them.
     */
    lateinit var folderInput: DocumentFile
    lateinit var mDcimDir: DocumentFile

    private fun createNotificationChannel() {
        val name: CharSequence = "Rendering"
        val description = "Rendering"
        val importance = NotificationManager.IMPORTANCE_LOW
        val channel = NotificationChannel(channelId, name, importance)
        channel.description = description
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }

    private fun startRendering() {

        // Directory listing, image decoding and pipe writes all block, so they run on the IO
        // dispatcher inside the service's lifecycle scope.
        lifecycleScope.launch(Dispatchers.IO) {
            val startTime= System.nanoTime()
            // Captured so that the FFmpeg callbacks, which run on FFmpegKit threads, can reach
            // this service.
            val service:RenderingService=this@RenderingService
            // An existing Timelapse folder is reused, and one is created only when it is missing.
            var dirTimelapse = mDcimDir.findFile("Timelapse")
            if (dirTimelapse == null) {
                dirTimelapse = mDcimDir.createDirectory("Timelapse")!!
            }
            val videoRender=dirTimelapse.createFile(
                "video/mp4",
                SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                    .format(Date())+".mp4")!!

            // Sorting makes the oldest file the first frame, because the comparator orders by
            // ascending lastModified.
            val listDocuments = folderInput.listFiles().toMutableList()
            if (listDocuments.size>1)
                listDocuments.sortWith(LastModifiedComparator())

            // The .nomedia marker file is not a frame
            if(listDocuments.isNotEmpty() && listDocuments[0].name.equals(".nomedia", ignoreCase = true))
                listDocuments.removeAt(0)

            // A lower CRF gives higher quality: a request for "h265" becomes libx265 and gets 22,
            // while libx264 or any other codec gets 28.
            val crf = if(codec == "libx265") "22" else "28"
            // FFmpeg reads its input from this named pipe while the loop below writes to it, and
            // handleCompletion closes the pipe.
            val pipePath = FFmpegKitConfig.registerNewFFmpegPipe(applicationContext)
            // This converts the document URI into an output argument that FFmpeg can write through
            // the Storage Access Framework.
            val outputpath = FFmpegKitConfig.getSafParameterForWrite(applicationContext, videoRender.uri)

            // image2pipe splits the incoming byte stream into one frame per image, so at fps 10,
            // 50 images give a 5-second video, and -g 2 places a keyframe every 2 frames.
            val command =
                "-framerate $fps " +
                        "-f image2pipe " +
                        "-i " + pipePath+ " "+
                        "-f mp4 " +
                        "-c:v $codec " +
                        "-crf $crf " +
                        "-preset superfast "+
                        "-vf fps=$fps "+
                        "-pix_fmt yuv420p "+
                        "-g 2 "+
                        outputpath

            // This call returns at once, and the three callbacks fire later on FFmpegKit's
            // threads, for the end of the session, each log line and each statistics update.
            FFmpegKit.executeAsync(command,
                { session ->
                    handleCompletion(pipePath, startTime, service, session)
                },
                { log ->
                    handleLog(log)
                },
                {
                        statistics ->
                    handleStatistics(listDocuments, service, statistics)
                })

            var fd: ParcelFileDescriptor?
            var ostream: FileOutputStream? = null
            try {
                // Opening a named pipe for writing blocks until FFmpeg opens it for reading.
                ostream = FileOutputStream(pipePath)
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            }

            // Feed every image as a JPEG frame into the FFmpeg input pipe
            for (i in listDocuments.indices) {
                val uri = listDocuments[i].uri
                fd = try {
                    applicationContext.contentResolver.openFileDescriptor(uri, "r")
                } catch (e: FileNotFoundException) {
                    // A file that can't be opened is skipped, like one that doesn't decode.
                    e.printStackTrace()
                    continue
                }
                try {
                    val inputPFD:FileDescriptor?= fd!!.getFileDescriptor()
                    // A file that does not decode yields null and adds no frame, but it is still
                    // counted in the progress denominator.
                    val bitmap: Bitmap? =
                        BitmapFactory.decodeFileDescriptor(inputPFD)
                    if(bitmap!=null) {
                        // The image is re-encoded as a JPEG at quality 75 straight into the pipe,
                        // and recycling frees the pixel memory before the next image is decoded.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 75, ostream)
                        bitmap.recycle()
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                } finally {
                    try {
                        // Each descriptor is closed in finally, so it is released even when
                        // compressing fails.
                        fd!!.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }
            try {
                // Closing the stream signals end of input, which lets FFmpeg finish the MP4 and
                // then run the completion callback.
                ostream!!.flush()
                ostream.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(logTag, "onStartCommand")

        // A null intent returns without rendering.
        if (intent == null)
            return START_NOT_STICKY

        // getInt returns 0 when "fps" is absent, while a missing extras bundle or codec string
        // throws.
        fps=intent.extras!!.getInt("fps")
        codec=intent.extras!!.getString("codec")!!

        // The short names "h264" and "h265" are mapped to encoder names, and any other value is
        // passed to FFmpeg unchanged.
        if (codec == "h264")
            codec = "libx264"
        else if (codec == "h265")
            codec = "libx265"

        // fromTreeUri needs a tree URI the app has permission for, and a null result throws here.
        folderInput =  DocumentFile.fromTreeUri(
            applicationContext,
            Uri.parse(intent.extras!!.getString("inputFolder")!!)
        )!!

        mDcimDir =  DocumentFile.fromTreeUri(
                applicationContext,
                Uri.parse(intent.extras!!.getString("dcimFolder")!!)
            )!!

        // Notification channel
        createNotificationChannel()

        val resultIntent = Intent(this, CameraActivity::class.java)
        // All three pending intents use request code 0 with FLAG_UPDATE_CURRENT, so they resolve
        // to the same PendingIntent for CameraActivity.
        val resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val builder: NotificationCompat.Builder = NotificationCompat.Builder(this, channelId)
            .setContentTitle(resources.getString(R.string.app_name))
            .setContentText(resources.getString(R.string.rendering) + " 0%")
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(getColor(R.color.appGreen))
            .setOngoing(true)
            .setAutoCancel(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setProgress(100, 0, false)
            .setContentIntent(resultPendingIntent)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)

        val notification: Notification = builder.build()
        // The service goes to the foreground under the same id that progress updates later
        // replace.
        startForeground(notificationId, notification)
        isStarted=true
        isRendering=true
        startRendering()
        // If the process is killed, the system redelivers this intent, and the render starts again
        // from the first frame.
        return START_REDELIVER_INTENT
    }

    /**
     * true detaches the notification so it stays visible, and false removes it, and in both cases
     * every FFmpegKit session is cancelled before the service stops itself.
     */
    fun stopRendering(isKeepNotification: Boolean) {
        Log.d(logTag, "stop Service")
        if (isKeepNotification) {
            stopForeground(STOP_FOREGROUND_DETACH)
        } else {
            stopForeground(true)
        }
        isRendering = false
        FFmpegKit.cancel()
        stopSelf()
    }

    /**
     * Runs once the FFmpeg session ends, whether it succeeded, failed or was cancelled.
     */
    private fun handleCompletion(pipePath: String, startTime: Long, service: RenderingService, session: FFmpegSession) {
        val state: SessionState = session.state
        val returnCode: ReturnCode = session.returnCode

        FFmpegKitConfig.closeFFmpegPipe(pipePath)
        isStarted = false

        val endTime: Long = System.nanoTime()
        // The elapsed time is logged in seconds, so 2,500,000,000 ns is logged as 2.5.
        val difference: Long = endTime - startTime
        Log.d("timeTaken= ", (difference.toDouble() / 1000000000.0).toString())

        Log.d(
            "RenderingService",
            java.lang.String.format(
                "FFmpeg process exited with state %s and rc %s.%s",
                state,
                returnCode,
                session.failStackTrace
            )
        )
        // This notification is not ongoing and has no progress bar, and because it uses the same
        // id it replaces the progress notification.
        var resultIntent = Intent(service.applicationContext, CameraActivity::class.java)

        var resultPendingIntent = PendingIntent.getActivity(service.applicationContext, 0, resultIntent, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        var builder: NotificationCompat.Builder = NotificationCompat.Builder(service.applicationContext,
            service.channelId
        )
            .setContentTitle(service.resources.getString(R.string.app_name))
            .setContentText(service.resources.getString(R.string.rendering) + " complete")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(resultPendingIntent)
            .setColor(service.getColor(R.color.appGreen))
            .setOngoing(false)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)

        var notification: Notification = builder.build()

        with(NotificationManagerCompat.from(service.applicationContext)) {
            notify(service.notificationId, notification)
        }

        val intent = Intent(broadcastAction);
        // Receivers get FFmpegKit's numeric return code, where 0 means success.
        intent.putExtra("completeCode", returnCode.value)
        LocalBroadcastManager.getInstance(service.applicationContext).sendBroadcast(intent)

        if(isEnabled)
            service.stopRendering(false)
        else
            service.stopRendering(true)
    }

    /**
     * Progress is the number of encoded frames divided by the number of listed files, as a
     * percentage, so 30 frames out of 120 files gives 25.0.
     */
    private fun handleStatistics(listDocuments: MutableList<DocumentFile>, service: RenderingService, statistics: Statistics) {
        val progress =
            (statistics.videoFrameNumber
                .toFloat() / listDocuments.size) * 100
        Log.d("RenderingService", progress.toString())

        val intent = Intent(broadcastAction)
        // The raw float is broadcast, and only the notification uses the rounded value.
        intent.putExtra("progress", progress)
        LocalBroadcastManager.getInstance(service.applicationContext).sendBroadcast(intent)


        val resultIntent = Intent(service.applicationContext, CameraActivity::class.java)
        val resultPendingIntent = PendingIntent.getActivity(service.applicationContext, 0, resultIntent, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // A new notification is built on every statistics update and posted under the shared id.
        val builder : NotificationCompat.Builder = NotificationCompat.Builder(service.applicationContext,
            service.channelId
        )
            .setContentTitle(service.resources.getString(R.string.app_name))
            .setContentText(service.resources.getString(R.string.rendering) + " " + progress.roundToInt() + "%")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(resultPendingIntent)
            .setOngoing(true)
            .setColor(service.getColor(R.color.appGreen))
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setProgress(100, progress.roundToInt(), false)

        val notification: Notification = builder.build()

        with(NotificationManagerCompat.from(service.applicationContext)) {
            notify(service.notificationId, notification)
        }
    }

    /**
     * Each FFmpeg log message is forwarded to logcat under the service tag.
     */
    private fun handleLog(log: com.arthenica.ffmpegkit.Log) {
        Log.d(
            "RenderingService",
            log.message
        )
    }

    /**
     * Files are ordered by ascending lastModified, and because sortWith is stable, files with
     * equal times keep their listFiles order.
     */
    private class LastModifiedComparator : Comparator<DocumentFile> {
        override fun compare(o1: DocumentFile, o2: DocumentFile): Int {
            return compareValues(o1.lastModified(), o2.lastModified())
        }
    }
}
