// Stands for the class Navigation Safe Args would generate.
package ui;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.wellania.timelapse.R;

public final class CameraFragmentDirections {
    private CameraFragmentDirections() {
    }

    public static NavDirections actionCameraFragmentToPermissionsFragment() {
        return new ActionOnlyNavDirections(R.id.action_cameraFragment_to_permissionsFragment);
    }
}
