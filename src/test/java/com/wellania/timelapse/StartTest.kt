/*
 * Drives a fresh install of CameraActivity through Robolectric and checks the first-start flow:
 * the camera permission prompt (allowed, refused once with a reason shown, refused for good), the
 * request for the DCIM folder, and that the preview reaches the view finder. Each test builds the
 * activity from the launch intent and uses Host to answer the system dialogs and pickers. shown()
 * reads whichever alert is up, so each assert compares that alert's message text.
 */
package com.wellania.timelapse

import android.Manifest.permission.CAMERA
import android.provider.DocumentsContract.buildTreeDocumentUri
import android.provider.Settings
import android.widget.TextView
import com.wellania.timelapse.fragments.CameraFragment
import host.Host
import host.HostCamera
import host.HostDocuments
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class StartTest : AppTest() {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The prompt shown before the folder picker; the tests check for it to prove the flow has
     * moved past the camera permission.
     */
    private val askFolder = "Please select 'USE THIS FOLDER', on the next screen for the app to function correctly.\nIf no DCIM folder exists, please create it."

    /**
     * setup() runs create, start and resume; Host.idle() then drains the main looper so that work
     * posted during startup has run before the test inspects the activity.
     */
    private fun start() = Robolectric.buildActivity(CameraActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName))
        .setup().also { Host.idle() }

    /**
     * Gives null when no dialog is showing, so a dismissed dialog's old text can't satisfy an
     * assert.
     */
    private fun shown() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    @Test fun newUserStartPreviewsOnViewFinder() {
        // Threads alive before launch are excluded later, so only threads started by the camera
        // screen are checked.
        val before = Thread.getAllStackTraces().keys
        val c = Host.launchToCamera()
        val b = c.camera.getBinding()
        assertTrue(b.viewFinder.holder.surface in HostCamera.repeating!!.targets)
        assertEquals("LENS\n4.4mm", b.lensButton.text.toString())
        c.pause().stop().destroy()
        // The camera screen's handler threads and executors end with it
        val started = (Thread.getAllStackTraces().keys - before)
            .filter { it.name in listOf("CameraThread", "imageReaderThread", "previewimageReaderThread") || it.name.startsWith("pool-") }
        // Waits up to 2 s for each thread, since they may finish shortly after destroy returns.
        started.forEach { it.join(2000) }
        assertEquals(emptyList<String>(), started.filter { it.isAlive }.map { it.name })
    }

    @Test fun cameraDeniedForeverSendsToSettings() {
        val c = start()
        Host.answerPermissions(c, false)
        assertEquals("Camera permission is necessary for this app to function. Please click OK to change the permissions manually", shown())
        Host.clickDialog()
        // OK must open this app's details page in system settings.
        val i = shadowOf(c.get()).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "package:${app.packageName}", i.action to i.dataString)
        c.pause().stop()
        // The grant is made while the activity is stopped, as the user would in settings; on
        // restart and resume the app must move on to the folder prompt.
        shadowOf(app).grantPermissions(CAMERA)
        c.restart().resume()
        Host.idle()
        assertEquals(askFolder, shown())
    }

    @Test fun cameraDeniedOnceExplainsAndAsksAgain() {
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(CAMERA, true)
        val c = start()
        val first = shadowOf(c.get()).lastRequestedPermission
        Host.answerPermissions(c, false)
        assertEquals("Camera permission is necessary for this app to function", shown())
        Host.clickDialog()
        // A new request object proves the app asked again after OK.
        assertNotSame(first, shadowOf(c.get()).lastRequestedPermission)
        Host.answerPermissions(c)
        assertEquals(askFolder, shown())
    }

    @Test fun folderOtherThanDcimIsAskedForAgain() {
        val c = start()
        Host.answerPermissions(c)
        // Another top-level folder, a folder inside DCIM, and null, which pickFolder turns into a
        // cancelled picker; each must bring the prompt back, keep CameraFragment out and persist
        // no grant.
        for (tree in listOf("primary:Pictures", "primary:DCIM/Camera", null)) {
            Host.clickDialog()
            Host.pickFolder(c, tree?.let { buildTreeDocumentUri(HostDocuments.AUTHORITY, it) })
            // The tree is the assert message, so a failure names the case.
            assertEquals(tree, askFolder, shown())
            assertFalse(c.navHost.childFragmentManager.primaryNavigationFragment is CameraFragment)
            assertEquals(emptyList<Any>(), app.contentResolver.persistedUriPermissions)
        }
    }
}
