// Stands for the view binding class the Android build would generate for activity_camera.xml.
package databinding;

import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.wellania.timelapse.R;

public final class ActivityCameraBinding {
    private final FrameLayout rootView;

    private ActivityCameraBinding(FrameLayout rootView) {
        this.rootView = rootView;
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static ActivityCameraBinding inflate(LayoutInflater inflater) {
        return new ActivityCameraBinding((FrameLayout) inflater.inflate(R.layout.activity_camera, null, false));
    }
}
