package com.wellania.timelapse

import androidx.fragment.app.DialogFragment
import com.wellania.timelapse.fragments.CameraFragment
import host.Host
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import permissions.PermissionHelper

/** Every test starts from a fresh phone (host stand-ins) and the app's first-start state. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @Before
    fun freshPhone() {
        Host.install()
        PermissionHelper.dialog = null
        PermissionHelper.setCameraFlag(true)
        RenderingService.isEnabled = true
        RenderingService.isStarted = false
    }

    val ActivityController<CameraActivity>.navHost
        get() = get().supportFragmentManager.findFragmentById(R.id.fragment_container)!!

    val ActivityController<CameraActivity>.camera
        get() = navHost.childFragmentManager.primaryNavigationFragment as CameraFragment

    /** The dialog fragment shown with [tag] beside the camera screen or on its own manager */
    fun ActivityController<CameraActivity>.dialog(tag: String) =
        (navHost.childFragmentManager.findFragmentByTag(tag)
            ?: camera.childFragmentManager.findFragmentByTag(tag)) as DialogFragment?
}
