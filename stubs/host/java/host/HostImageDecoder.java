// Stands for Android 15's ImageDecoder entry for file descriptors (nCreate(fd, length, ...), used by ContentResolver.loadThumbnail),
// which Robolectric's LEGACY ImageDecoder shadow lacks: it decodes the descriptor's content as a stream.
// LEGACY graphics only (it replaces the NATIVE ImageDecoder shadow, which has this entry): AppStart drops it under NATIVE.
package host;

import android.graphics.ImageDecoder;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

@Implements(value = ImageDecoder.class, isInAndroidSdk = false, minSdk = 28)
public class HostImageDecoder extends ShadowImageDecoder {
    @Implementation(minSdk = 34)
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src) throws IOException {
        return nCreate(new FileInputStream(fd), new byte[16384], preferAnimation, src);
    }
}
