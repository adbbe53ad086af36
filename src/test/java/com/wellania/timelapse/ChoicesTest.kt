/*
 * Drives the camera screen's choice controls and checks both what is shown and what reaches the
 * host camera: lens, resolution and paid 4K, duration and interval, grid lines, focus peaking,
 * battery display and restored purchases. Helpers read a choice dialog's option labels and click
 * one, and reopens() tells whether an action restarted the camera session. Each test launches its
 * own activity into c.
 */
package com.wellania.timelapse

import android.content.Context
import android.content.Intent
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics.*
import android.hardware.camera2.CameraManager
import android.os.BatteryManager
import android.util.Size
import android.view.View
import android.view.View.*
import android.widget.*
import androidx.core.view.children
import com.android.billingclient.api.BillingClient
import host.*
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

class ChoicesTest : AppTest() {
    private lateinit var c: ActivityController<CameraActivity>
    private val prefs get() = c.get().getPreferences(Context.MODE_PRIVATE)
    private fun <T : View> v(id: Int): T = c.get().requireViewById(id)
    private fun text(id: Int) = v<TextView>(id).text.toString()
    private fun click(id: Int) { v<View>(id).performClick(); Host.idle() }
    /**
     * A choice dialog lists its options as TextView children of dialogOptions; this fails with a
     * null-pointer exception if no dialog with that tag is shown.
     */
    private fun options(tag: String) = c.dialog(tag)!!.dialog!!.requireViewById<LinearLayout>(R.id.dialogOptions).children.map { it as TextView }
    private fun labels(tag: String) = options(tag).map { it.text.toString() }.toList()
    /**
     * Clicks the first option whose text equals label, and throws if no option has it.
     */
    private fun pick(tag: String, label: String) { options(tag).first { it.text == label }.performClick(); Host.idle() }
    private fun jpegOutputs() = HostCamera.outputs.mapNotNull { HostImageReader.of(it)?.reader }.filter { it.imageFormat == ImageFormat.JPEG }.map { Size(it.width, it.height) }

    /** Runs [action] and tells whether the camera was closed and a new session previews again */
    private fun reopens(ms: Long = 5000, action: () -> Unit): Boolean {
        // Kept by reference: a reconfigured session gets a new outputs list, so identity (!==)
        // rather than equality shows that the camera was reopened.
        val o = HostCamera.outputs
        action()
        if (!Host.idle(ms) { HostCamera.outputs !== o && HostCamera.repeating != null }) return false
        val f = HostCamera.frames.get()
        // Frames counted after the new session starts must pass the snapshot by more than three
        // within 3 s, so a session that stalls at once still counts as a failure.
        return Host.idle(3000) { HostCamera.frames.get() > f + 3 }
    }

    @After fun finish() { if (::c.isInitialized) c.pause().stop().destroy() }

    @Test fun lensChoiceSwitchesCamera() {
        val m = RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)
        val front = ShadowCameraCharacteristics.newCameraCharacteristics()
        Shadow.extract<ShadowCameraCharacteristics>(front).apply {
            set(LENS_FACING, LENS_FACING_FRONT)
            set(LENS_INFO_AVAILABLE_FOCAL_LENGTHS, floatArrayOf(2.2f))
            set(REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
            set(INFO_SUPPORTED_HARDWARE_LEVEL, INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
            for (k in listOf(CONTROL_AF_AVAILABLE_MODES, CONTROL_AWB_AVAILABLE_MODES, CONTROL_AVAILABLE_MODES)) set(k, intArrayOf(1))
            set(SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21, Size(1280, 720)).addOutputSize(Size(1280, 720)).build())
        }
        // Registered before launch, so the app sees two cameras: the rear one at 4.4mm and this
        // front one, which offers only 1280x720 outputs.
        shadowOf(m).addCamera("1", front)
        c = Host.launchToCamera()
        assertEquals("LENS\n4.4mm", text(R.id.lensButton))
        click(R.id.lensButton)
        assertEquals(listOf("Rear camera 4.4mm", "Front camera 2.2mm"), labels("ChooseLens"))
        assertTrue(reopens { pick("ChooseLens", "Front camera 2.2mm") })
        assertEquals("LENS\n2.2mm", text(R.id.lensButton))
        assertEquals("1", prefs.getString("cameraID", null))
        // The front camera has no 1080P output, so the resolution falls back to 720P, and that is
        // the only choice offered.
        assertEquals("720P", text(R.id.resolutionText))
        click(R.id.resolutionText)
        assertEquals(listOf("720P"), labels("ChooseDurationInterval"))
    }

    @Test fun resolutionChoiceAndPaid4k() {
        val tag = "ChooseDurationInterval"
        c = Host.launchToCamera()
        assertEquals(listOf(Size(1920, 1080)), jpegOutputs())
        click(R.id.resolutionText)
        assertEquals(listOf("720P", "1080P", "4K"), labels(tag))
        assertTrue(reopens { pick(tag, "720P") })
        assertEquals("720P", text(R.id.resolutionText))
        assertEquals(listOf(Size(1280, 720)), jpegOutputs())

        click(R.id.resolutionText)
        // Without the purchase, picking 4K must not reopen the camera; the shorter 1500 ms wait
        // keeps this expected timeout brief.
        assertFalse(reopens(1500) { pick(tag, "4K") })
        assertEquals("720P", text(R.id.resolutionText))
        assertFalse(prefs.getBoolean("tem4k", false))

        // Diffing the purchase keys finds the new purchase even when others were already recorded.
        val before = BillingClient.purchases.keys.toSet()
        BillingClient.recordPurchaseForTest("4k")
        val bought = (BillingClient.purchases - before).values.single()
        assertTrue(Host.idle(2000) { prefs.getBoolean("tem4k", false) && bought.isAcknowledged })
        click(R.id.resolutionText)
        assertTrue(reopens { pick(tag, "4K") })
        assertEquals("4K", text(R.id.resolutionText))
        assertEquals(listOf(Size(3840, 2160)), jpegOutputs())
    }

    @Test fun durationIntervalChoice() {
        c = Host.launchToCamera()
        click(R.id.intervalButton)
        val d = c.dialog("ChooseDurationInterval")!!.dialog!!
        // 0 h, 1 min and 30 s with an interval of 5 give a 90 s run, which becomes the progress
        // bar's maximum.
        mapOf(R.id.dialogHours to 0, R.id.dialogMinutes to 1, R.id.dialogSeconds to 30, R.id.dialogInterval to 5)
            .forEach { (id, value) -> d.requireViewById<NumberPicker>(id).value = value }
        Host.clickDialog()
        assertEquals("00:00:00 \u0387 00:01:30 \u0387 0", text(R.id.previewStatsText))
        click(R.id.captureButton)
        assertEquals(90, v<ProgressBar>(R.id.progressBar).max)
        // At 4.3 s no still has been taken yet, and the first one arrives within the next 3 s, so
        // with a 5 s interval the first capture comes after one interval, not at the start.
        Host.idle(4300)
        assertEquals(0, HostCamera.stills.size)
        assertTrue(Host.idle(3000) { text(R.id.previewStatsText).endsWith("\u0387 1") })
        assertEquals(1, HostCamera.stills.size)
        click(R.id.captureButton)
    }

    @Test fun gridLinesToggleAndPersist() {
        c = Host.launchToCamera()
        val shown = { v<View>(R.id.gridLines).visibility == VISIBLE }
        assertFalse(shown())
        click(R.id.gridButton)
        // The false default means the preference has to exist and be true.
        assertTrue(shown() && prefs.getBoolean("showGridLines", false))
        c.pause().stop().destroy()
        // A new activity is built directly rather than through Host.launchToCamera, to check that
        // the saved setting is read back on start.
        c = Robolectric.buildActivity(CameraActivity::class.java).setup()
        assertTrue(Host.idle(5000) { HostCamera.repeating != null } && shown())
        click(R.id.gridButton)
        // The true default makes this fail unless the preference was written back as false.
        assertFalse(shown() || prefs.getBoolean("showGridLines", true))
    }

    @Test fun focusPeakingFromMenu() {
        c = Host.launchToCamera()
        assertEquals(INVISIBLE, v<View>(R.id.focusPeakImage).visibility)
        click(R.id.menuButton)
        val d = c.dialog("Overflow")!!.dialog!!
        // Ticking the label toggles the checkbox, and turning on focus peaking reopens the camera.
        assertTrue(reopens { d.requireViewById<View>(R.id.dialogFocusPeakLabel).performClick() })
        assertTrue(d.requireViewById<CheckBox>(R.id.dialogFocusPeak).isChecked)
        assertTrue(prefs.getBoolean("showFocusPeak", false))
        assertEquals(VISIBLE, v<View>(R.id.focusPeakImage).visibility)
    }

    @Test fun batteryIndicatorBounds() {
        c = Host.launchToCamera()
        assertEquals("80%", text(R.id.batteryText))
        // Levels are per mille of a 1000 scale: the label rounds, so 296 shows 30% and 99 shows
        // 10%, while the icon changes only at exactly 100, 300, 500 and 800, so 296 still shows
        // batt_25.
        for ((level, label, icon) in listOf(Triple(99, "10%", R.drawable.batt_low), Triple(100, "10%", R.drawable.batt_25),
            Triple(296, "30%", R.drawable.batt_25), Triple(300, "30%", R.drawable.batt_50), Triple(499, "50%", R.drawable.batt_50),
            Triple(500, "50%", R.drawable.batt_75), Triple(799, "80%", R.drawable.batt_75), Triple(800, "80%", R.drawable.batt_100),
            Triple(1000, "100%", R.drawable.batt_100))) {
            @Suppress("DEPRECATION")
            c.get().sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 1000))
            Host.idle()
            assertEquals("$level", label, text(R.id.batteryText))
            assertEquals("$level", icon, shadowOf(v<ImageView>(R.id.batteryIcon).drawable).createdFromResId)
        }
    }

    @Test fun billingOnResumeRestoresPurchases() {
        BillingClient.recordPurchaseForTest("4k")
        c = Host.launchToCamera()
        // A purchase recorded before launch is restored on start: product details load and the 4K
        // flag is set without any button press.
        assertTrue(Host.idle(2000) { c.camera.productDetails != null && prefs.getBoolean("tem4k", false) })
        assertEquals(listOf("4k", "recordwhileoff"), c.camera.productDetails!!.map { it.productId })
    }
}
