// Stands for the window system's part in SurfaceView: a real Surface behind the holder, created after the view is attached
// (on the next frame, as a device does) and destroyed when it is detached; Host also does both when the activity starts/stops.
package host

import android.graphics.*
import android.view.*
import org.robolectric.annotation.*
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSurfaceView

@Implements(SurfaceView::class)
class HostSurfaceView : ShadowSurfaceView() {
    private val holder = Holder()
    private var watching = false
    var created = false; private set

    @Implementation
    override fun getHolder(): SurfaceHolder = holder

    @Implementation
    override fun onAttachedToWindow() {
        if (!watching) {
            watching = true
            realView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {}
                override fun onViewDetachedFromWindow(v: View) = surface(false)
            })
        }
        realView.post { if (realView.isAttachedToWindow) surface(true) }
    }

    /** Creates (with its size) or destroys the surface, calling each holder callback as the device does. */
    fun surface(create: Boolean) {
        if (create == created) return
        created = create
        val callbacks = holder.callbacks.toList()
        if (create) {
            callbacks.forEach { it.surfaceCreated(holder) }
            callbacks.forEach { it.surfaceChanged(holder, holder.format, realView.width, realView.height) }
        } else callbacks.forEach { it.surfaceDestroyed(holder) }
    }

    inner class Holder : FakeSurfaceHolder() {
        private val made by lazy { Surface(SurfaceTexture(false)) }
        val format get() = requestedFormat.takeIf { it != 0 } ?: PixelFormat.RGB_565
        override fun getSurface(): Surface = made
        override fun isCreating() = false
        override fun getSurfaceFrame() = Rect(0, 0, realView.width, realView.height)
    }

    companion object {
        fun of(v: SurfaceView): HostSurfaceView = Shadow.extract(v)
    }
}
