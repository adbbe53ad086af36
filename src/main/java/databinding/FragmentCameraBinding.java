// Stands for the view binding class the Android build would generate for fragment_camera.xml.
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.example.android.camera.utils.AutoFitSurfaceView;
import com.wellania.timelapse.GridLineView;
import com.wellania.timelapse.R;

/**
 * Holds typed references to the views of the fragment_camera layout. The views are looked up once
 * when bound, so callers reach them as fields.
 */
public final class FragmentCameraBinding {
    /**
     * The inflated layout itself, returned by getRoot.
     */
    private final ConstraintLayout rootView;
    public final AutoFitSurfaceView viewFinder;
    public final GridLineView gridLines;
    public final ImageView focusPeakImage;
    public final View flashOverlay;
    public final LinearLayout topPanel;
    public final LinearLayout controlPanel;
    public final LinearLayout bottomPanel;
    public final ImageView batteryIcon;
    public final TextView batteryText;
    public final TextView previewStatsText;
    public final TextView statusText;
    public final TextView infoText;
    public final TextView isoText;
    public final TextView shutterSpeedText;
    public final TextView whiteBalanceText;
    public final SeekBar focusSeekBar;
    public final TextView focusMinLabel;
    public final TextView focusMaxLabel;
    public final CheckBox lockCheckBox;
    public final Button exposureButton;
    public final Button isoButton;
    public final Button shutterSpeedButton;
    public final Button whiteBalanceButton;
    public final Button lensButton;
    public final Button intervalButton;
    public final Button menuButton;
    public final Button gridButton;
    public final TextView resolutionText;
    public final Button captureButton;
    public final ProgressBar progressBar;
    public final FrameLayout thumbnailGroup;
    public final ImageView thumbnailImage;

    /**
     * findViewById returns null for an id the layout lacks, leaving that field null. Each result
     * is cast to its field's type, so a view of another type under one of these ids throws
     * ClassCastException here.
     */
    private FragmentCameraBinding(ConstraintLayout v) {
        rootView = v;
        viewFinder = v.findViewById(R.id.viewFinder);
        gridLines = v.findViewById(R.id.gridLines);
        focusPeakImage = v.findViewById(R.id.focusPeakImage);
        flashOverlay = v.findViewById(R.id.flashOverlay);
        topPanel = v.findViewById(R.id.topPanel);
        controlPanel = v.findViewById(R.id.controlPanel);
        bottomPanel = v.findViewById(R.id.bottomPanel);
        batteryIcon = v.findViewById(R.id.batteryIcon);
        batteryText = v.findViewById(R.id.batteryText);
        previewStatsText = v.findViewById(R.id.previewStatsText);
        statusText = v.findViewById(R.id.statusText);
        infoText = v.findViewById(R.id.infoText);
        isoText = v.findViewById(R.id.isoText);
        shutterSpeedText = v.findViewById(R.id.shutterSpeedText);
        whiteBalanceText = v.findViewById(R.id.whiteBalanceText);
        focusSeekBar = v.findViewById(R.id.focusSeekBar);
        focusMinLabel = v.findViewById(R.id.focusMinLabel);
        focusMaxLabel = v.findViewById(R.id.focusMaxLabel);
        lockCheckBox = v.findViewById(R.id.lockCheckBox);
        exposureButton = v.findViewById(R.id.exposureButton);
        isoButton = v.findViewById(R.id.isoButton);
        shutterSpeedButton = v.findViewById(R.id.shutterSpeedButton);
        whiteBalanceButton = v.findViewById(R.id.whiteBalanceButton);
        lensButton = v.findViewById(R.id.lensButton);
        intervalButton = v.findViewById(R.id.intervalButton);
        menuButton = v.findViewById(R.id.menuButton);
        gridButton = v.findViewById(R.id.gridButton);
        resolutionText = v.findViewById(R.id.resolutionText);
        captureButton = v.findViewById(R.id.captureButton);
        progressBar = v.findViewById(R.id.progressBar);
        thumbnailGroup = v.findViewById(R.id.thumbnailGroup);
        thumbnailImage = v.findViewById(R.id.thumbnailImage);
    }

    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates the layout and binds it. With attachToParent true, parent must be non-null because
     * the root is added to it.
     */
    public static FragmentCameraBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating with attach false still uses parent to build the root's layout params; the
        // root is only added in the step below.
        View root = inflater.inflate(R.layout.fragment_camera, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Binds a view that is already inflated; it must be the ConstraintLayout root of
     * fragment_camera, or the cast throws.
     */
    public static FragmentCameraBinding bind(View rootView) {
        return new FragmentCameraBinding((ConstraintLayout) rootView);
    }
}
