/*
 * Stand-in for androidx.core's IconCompat (not served as a jar): a bitmap icon, handed on to the
 * platform's Icon or to the legacy shortcut extra.
 */
package androidx.core.graphics.drawable;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;

public class IconCompat {
    private final Bitmap bitmap;

    private IconCompat(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static IconCompat createWithBitmap(Bitmap bitmap) {
        return new IconCompat(bitmap);
    }

    public Icon toIcon() {
        return Icon.createWithBitmap(bitmap);
    }

    public void addToShortcutIntent(Intent outIntent) {
        outIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
    }
}
