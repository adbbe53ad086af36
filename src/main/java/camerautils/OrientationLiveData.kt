package camerautils

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.view.OrientationEventListener
import androidx.lifecycle.LiveData

/** Device rotation rounded to 0, 90, 180 or 270 degrees, tracked while observed */
open class OrientationLiveData(context: Context) : LiveData<Int>() {

    private val listener = object : OrientationEventListener(context.applicationContext) {
        override fun onOrientationChanged(orientation: Int) {
            if (orientation == ORIENTATION_UNKNOWN) return
            val rotation = fromDevice((orientation + 45) / 90 % 4 * 90)
            if (rotation != value) value = rotation
        }
    }

    /** The value published for a device rotation */
    protected open fun fromDevice(rotation: Int) = rotation

    override fun onActive() = listener.enable()

    override fun onInactive() = listener.disable()
}

/** Rotation a capture needs relative to the camera sensor for the current device rotation */
class PendingCaptureLiveData(context: Context, characteristics: CameraCharacteristics) :
    OrientationLiveData(context) {

    private val sensor = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
    private val sign = if (characteristics.get(CameraCharacteristics.LENS_FACING) ==
        CameraCharacteristics.LENS_FACING_FRONT) 1 else -1

    init {
        value = fromDevice(0)
    }

    override fun fromDevice(rotation: Int) = (sensor - rotation * sign + 360) % 360
}
