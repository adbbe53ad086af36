package common

/** State of the background camera service; this app never starts it, so it is never running */
class CameraService {
    companion object {
        private var running = false

        fun isRunning() = running

        fun stopService() {
            running = false
        }
    }
}
