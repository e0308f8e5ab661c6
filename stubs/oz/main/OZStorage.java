// Stand-in for the OZ report viewer SDK's image loader (the SDK cannot be had): Android's own
// decoder.
package oz.main;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.InputStream;

public class OZStorage {
    public static Drawable getDrawable(InputStream in) {
        return new BitmapDrawable(BitmapFactory.decodeStream(in));
    }
}
