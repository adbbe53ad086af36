// Stands for the class Navigation Safe Args would generate.
package ui;

import android.os.Bundle;

import androidx.navigation.NavArgs;

/**
 * Carries an image viewer's file path, orientation and depth flag between a navigation bundle and
 * typed getters.
 */
public final class ImageViewerFragmentArgs implements NavArgs {
    private final String filePath;
    private final int orientation;
    private final boolean depth;

    public ImageViewerFragmentArgs(String filePath, int orientation, boolean depth) {
        this.filePath = filePath;
        this.orientation = orientation;
        this.depth = depth;
    }

    /**
     * filePath is required and throws when absent; orientation defaults to 0 and depth to false.
     */
    public static ImageViewerFragmentArgs fromBundle(Bundle bundle) {
        String filePath = bundle.getString("filePath");
        if (filePath == null) {
            throw new IllegalArgumentException("Required argument \"filePath\" is missing");
        }
        return new ImageViewerFragmentArgs(filePath, bundle.getInt("orientation", 0), bundle.getBoolean("depth", false));
    }

    public String getFilePath() {
        return filePath;
    }

    public int getOrientation() {
        return orientation;
    }

    public boolean getDepth() {
        return depth;
    }
}
