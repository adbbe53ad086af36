/*
 * Hosts the camera screen: onCreate inflates the view binding, sets it as content and gets the
 * Firebase Analytics instance, which other code can read or replace through the public field or
 * its getter and setter. Each resume schedules a half-second delayed switch to edge-to-edge
 * drawing. showAlertDialog gives a shared way to build and show modal dialogs.
 */
package com.wellania.timelapse;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import databinding.ActivityCameraBinding;

public final class CameraActivity extends AppCompatActivity {

    private ActivityCameraBinding binding;
    public FirebaseAnalytics firebaseAnalytics;

    public final AlertDialog showAlertDialog(
            Context context,
            String title,
            String msg,
            String positiveBtnText,
            String negativeBtnText,
            DialogInterface.OnClickListener positiveBtnClickListener,
            DialogInterface.OnClickListener negativeBtnClickListener
            ) {
        // setCancelable(false) means back presses and outside touches do not dismiss the dialog,
        // so it closes only through one of its buttons or a dismiss call on the returned instance.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(positiveBtnText, positiveBtnClickListener);
        // A null negativeBtnText leaves the dialog with only the positive button, and
        // negativeBtnClickListener is then ignored.
        if (negativeBtnText != null) {
            builder.setNegativeButton(negativeBtnText, negativeBtnClickListener);
        }
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        return alertDialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityCameraBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Debug builds turn off crash report collection, so crashes during development are not
        // gathered.
        if (BuildConfig.DEBUG) {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Let the content draw behind the system bars once the layout is in place
        binding.getRoot().postDelayed(
                () -> WindowCompat.setDecorFitsSystemWindows(getWindow(), false), 500L
        );
    }

    public final FirebaseAnalytics getFirebaseAnalytics() {
        return firebaseAnalytics;
    }

    public final void setFirebaseAnalytics(FirebaseAnalytics firebaseAnalytics) {
        this.firebaseAnalytics = firebaseAnalytics;
    }
}
