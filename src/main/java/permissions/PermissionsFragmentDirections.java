// Stands for the class Navigation Safe Args would generate.
package permissions;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.wellania.timelapse.R;

public final class PermissionsFragmentDirections {
    private PermissionsFragmentDirections() {
    }

    public static NavDirections actionPermissionsFragmentToCameraFragment() {
        return new ActionOnlyNavDirections(R.id.action_permissionsFragment_to_cameraFragment);
    }
}
