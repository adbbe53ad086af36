/*
 * Turns a folder of JPEG frames into an MP4 video as a WorkManager job. startWork reads the folder
 * URIs and frame rate from input data, promotes the work to a foreground notification, and returns
 * a future that stays pending. uploadFrames then runs on an IO coroutine. It creates the output
 * file in a "Timelapse" folder, lists the .jpg entries, starts an asynchronous FFmpeg session that
 * reads a named pipe, and writes every frame into that pipe. FFmpeg statistics callbacks publish a
 * "Progress" value, and the session-complete callback closes the pipe and sets the worker's
 * result.
 */
package com.wellania.timelapse

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.documentfile.provider.DocumentFile
import androidx.work.Data
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFmpegKitConfig
import com.arthenica.ffmpegkit.Statistics
import com.arthenica.ffmpegkit.FFmpegSession
import com.google.common.util.concurrent.ListenableFuture
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.LinkedList
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Only holds the nested worker and has no members of its own.
 */
class RenderingWorkManager {
    /**
     * As a ListenableWorker, its result is the future returned by startWork, which stays pending
     * until onSessionComplete sets it.
     */
    class UploadWork(appContext: Context, workerParams: WorkerParameters) :
        ListenableWorker(appContext, workerParams) {
        /**
         * Registers the low-importance channel that the foreground notification posts to; it runs
         * on every createForegroundInfo call, and NotificationManager treats re-creating an
         * existing channel id with unchanged settings as a no-op.
         */
        private fun createChannel(){
            val name: CharSequence = "Rendering"
            val description = "Rendering"
            val importance = NotificationManager.IMPORTANCE_LOW
            val mChannel = NotificationChannel(channelId, name, importance)
            mChannel.description = description
            val notificationManager = applicationContext.getSystemService(
                Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(mChannel)
        }
        /**
         * The progress string only goes into the ticker, while title and text stay fixed; the
         * shared notificationId means each call replaces the same notification.
         */
        private fun createForegroundInfo(progress: String) : ForegroundInfo {

            createChannel()
            val notification = NotificationCompat.Builder(applicationContext, channelId)
                .setContentTitle("Timelapse")
                .setContentText("Timelapse")
                .setTicker(progress)
                .setSmallIcon(R.drawable.ic_launcher)
                .setOngoing(true)
                .build()

            return ForegroundInfo(notificationId, notification)
        }
        override fun startWork() : ListenableFuture<Result> {

            // FOLDER_URI must be set, because the !! below throws before any future is returned if
            // it is missing.
            val folder = inputData.getString("FOLDER_URI")
            val dcimfolder = inputData.getString("DCIM_URI")
            val images = DocumentFile.fromSingleUri(applicationContext, Uri.parse(folder!!))
            // Defaults to 1 when "fps" is absent; the value is used both as the input framerate
            // and in the output fps filter.
            val fps = inputData.getInt("fps",1)

            // The returned future isn't awaited, so the foreground request proceeds alongside the
            // rest of startWork.
            setForegroundAsync(createForegroundInfo("progress"))

            Log.d("test", "testst")
            // The Job returned by the lambda doesn't complete the future; only completer.set in
            // onSessionComplete does.
            return CallbackToFutureAdapter.getFuture { completer ->
                uploadFrames(this, dcimfolder, images, fps, completer)
            }

        }

        companion object{
            /**
             * Shared by every UploadWork instance through the companion object.
             */
            private var channelId = "Wellania_rendering_id"
            private var notificationId = 1254
            private fun uploadFrames(
                work: UploadWork,
                dcimfolder: String?,
                images: DocumentFile?,
                fps: Int,
                completer: CallbackToFutureAdapter.Completer<Result>
            ): Job {
                // A fresh CoroutineScope on Dispatchers.IO keeps the blocking queries, decodes and
                // pipe writes off the thread that called startWork.
                return CoroutineScope(Dispatchers.IO).launch {

                    // Starts progress at 0 as a Float under the same key that reportProgress
                    // overwrites later.
                    work.setProgressAsync(Data.Builder().put("Progress", 0f).build())
                    // DCIM_URI must be present and resolve to a tree document; otherwise this line
                    // throws inside the coroutine.
                    val dcimDir = DocumentFile.fromTreeUri(work.applicationContext, Uri.parse(dcimfolder!!))!!
                    // findFile matches by display name, so an existing "Timelapse" entry is reused
                    // instead of created again.
                    var subdirectoryFolder = dcimDir.findFile("Timelapse")
                    if (subdirectoryFolder == null) {
                        subdirectoryFolder = dcimDir.createDirectory("Timelapse")!!
                    }

                    // Names the video after the current local time to the second, in the pattern
                    // yyyyMMdd_HHmmss.
                    val sdf = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                    val videoFile =
                        subdirectoryFolder.createFile("video/mp4", "${sdf.format(Date())}.mp4")!!

                    val jpegListUri = ArrayList<Uri>()
                    val jpegFilenames = ArrayList<String>()
                    // Builds the children-query URI from the chosen folder's own document id, so
                    // the query lists the folder's direct entries.
                    val docUri = DocumentsContract.buildChildDocumentsUriUsingTree(
                        images!!.uri, DocumentsContract.getDocumentId(images.uri)
                    )
                    val contentResolver = work.applicationContext.contentResolver
                    // Holds the folder URIs still to query, and they are taken from the front.
                    val dirNodes = LinkedList<Uri>()
                    dirNodes.add(docUri)

                    // Collect every .jpg document below the image folder
                    while (!dirNodes.isEmpty()) {
                        val docUri = dirNodes.removeAt(0)
                        val c = contentResolver.query(
                            docUri,
                            arrayOf(

                                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                                DocumentsContract.Document.COLUMN_MIME_TYPE
                            ),
                            null,
                            null,
                            null
                        )
                        try {
                            while (c!!.moveToNext()) {
                                // Indices 0, 1 and 2 follow the projection order: document id,
                                // display name, MIME type.
                                val docId = c.getString(0)
                                val name = c.getString(1)
                                val mime = c.getString(2)
                                // Only the name suffix is checked, and case matters, so ".JPG" or
                                // ".jpeg" files are skipped. Frames are encoded in name order
                                // below, which is capture order for the app's frame names.
                                if (name.endsWith(".jpg")) {
                                    val childUri =
                                        DocumentsContract.buildDocumentUriUsingTree(docUri, docId)
                                    jpegListUri.add(childUri)
                                    jpegFilenames.add(name)
                                }
                            }
                        } catch (e: FileNotFoundException) {
                            e.printStackTrace()
                        } finally {
                            c?.close()
                        }
                    }

                    // FFmpeg reads from this pipe path while the coroutine writes to it, and
                    // onSessionComplete closes it.
                    val pipePath = FFmpegKitConfig.registerNewFFmpegPipe(work.applicationContext)
                    // executeAsync returns at once, and the three lambdas run later for
                    // completion, each log line and each statistics update. With fps 24 and 120
                    // frames, the video lasts 120 / 24 = 5 seconds. libx265 encodes HEVC, and -g 2
                    // sets a key frame at most every 2 frames.
                    FFmpegKit.executeAsync("-framerate ${fps} -f jpeg_pipe -i $pipePath -f mp4 -c:v libx265 -vf fps=${fps} -pix_fmt yuv420p -g 2 " +
                            FFmpegKitConfig.getSafParameterForWrite(work.applicationContext, videoFile.uri),
                        { session -> onSessionComplete(pipePath, completer, session) },
                        { log -> onLogMessage(log) },
                        { statistics -> reportProgress(jpegListUri, work, statistics) }
                    )
                    Log.d("tesfdsfst", "tesing here")

                    // Frames are re-encoded as JPEG into the FFmpeg input pipe
                    var fos: FileOutputStream? = null
                    try {
                        // Opening a FIFO for writing blocks until a reader opens it, so the FFmpeg
                        // session has to be started before this line.
                        fos = FileOutputStream(pipePath)
                    } catch (e: FileNotFoundException) {
                        e.printStackTrace()
                    }

                    // Iterates indices sorted by file name, which keeps jpegListUri and
                    // jpegFilenames aligned. It is a string sort, so "10.jpg" comes before "9.jpg"
                    // unless names are zero-padded.
                    for (i in jpegFilenames.indices.sortedBy { jpegFilenames[it] }) {
                        var pfd: ParcelFileDescriptor? = null
                        try {
                            pfd = contentResolver.openFileDescriptor(jpegListUri[i], "r")
                        } catch (e: FileNotFoundException) {
                            // A frame that can't be opened is skipped.
                            e.printStackTrace()
                            continue
                        }
                        try {
                            // Each frame is fully decoded and then compressed again, because "-f
                            // jpeg_pipe" reads one stream of back-to-back JPEG images and every
                            // frame goes into the same stream, in name order. A frame that doesn't
                            // decode is skipped.
                            val bitmap = BitmapFactory.decodeFileDescriptor(pfd!!.fileDescriptor) ?: continue
                            Log.d("Bitmap check", bitmap.height.toString())
                            // Writes at quality 75 of 100, appending each frame to the same pipe
                            // stream. recycle frees the pixels before the next decode.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fos)
                            bitmap.recycle()
                        } finally {
                            try {
                                // Runs whether or not the frame decoded; a close error is only
                                // logged.
                                pfd?.close()
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }
                        }
                    }

                    try {
                        // Closed only after the last frame, which ends the frame stream read from
                        // pipePath.
                        fos!!.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }

            /**
             * FFmpegKit calls this once when the session ends, whether it succeeded or failed.
             */
            private fun onSessionComplete(
                pipePath: String,
                completer: CallbackToFutureAdapter.Completer<Result>,
                session: FFmpegSession
            ) {

                val state = session.state
                val returnCode = session.returnCode
                // Closed after the FFmpeg process has exited, because nothing reads the pipe after
                // that.
                FFmpegKitConfig.closeFFmpegPipe(pipePath)
                Log.d("WorkManager", String.format("FFmpeg process exited with state %s and rc %s.%s", state, returnCode, session.failStackTrace))
                // This is the only place the future is completed, so the work ends when the FFmpeg
                // session ends, not when the last frame is written. A nonzero return code fails it.
                completer.set(if (returnCode.value == 0) Result.success() else Result.failure())
            }

            /**
             * Forwards each FFmpeg log line to logcat under the WorkManagerL tag.
             */
            private fun onLogMessage(log: com.arthenica.ffmpegkit.Log) {
                Log.d("WorkManagerL", log.message)
            }

            /**
             * videoFrameNumber counts the frames FFmpeg has encoded so far, compared against the
             * number of .jpg files found.
             */
            private fun reportProgress(
                jpegListUri: java.util.ArrayList<Uri>,
                work: UploadWork,
                statistics: Statistics
            ) {
                // With 120 frames, a frame number of 30 gives 30 / 120 * 100 = 25. With no
                // frames the float division gives Infinity or NaN, not an exception.
                val percentage = statistics.videoFrameNumber.toFloat() / jpegListUri.size * 100
                Log.d("WorkManagerP", percentage.toString())
                // Each update replaces the whole progress Data, so observers of the WorkInfo see
                // only the latest percentage under "Progress".
                work.setProgressAsync(Data.Builder().put("Progress", percentage).build())
            }
        }
    }
}
