// Stands for the styleable arrays of the R class the Android build would generate.
package generated;

import com.wellania.timelapse.R;

public final class StyleableResources {
    public static final int[] VerticalTextView = R.styleable.VerticalTextView;
}
