/*
 * Stand-in for androidx.core's ShortcutInfoCompat (not served as a jar): the shortcut's id,
 * intent, labels and icon, turned into the platform's ShortcutInfo where there is one.
 */
package androidx.core.content.pm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;

import androidx.core.graphics.drawable.IconCompat;

public class ShortcutInfoCompat {
    Context context;
    String id;
    Intent intent;
    CharSequence shortLabel;
    CharSequence longLabel;
    IconCompat icon;

    public Intent getIntent() {
        return intent;
    }

    public CharSequence getShortLabel() {
        return shortLabel;
    }

    IconCompat getIcon() {
        return icon;
    }

    ShortcutInfo toShortcutInfo() {
        ShortcutInfo.Builder builder = new ShortcutInfo.Builder(context, id)
                .setIntent(intent)
                .setShortLabel(shortLabel);
        if (longLabel != null) {
            builder.setLongLabel(longLabel);
        }
        if (icon != null) {
            builder.setIcon(icon.toIcon());
        }
        return builder.build();
    }

    public static class Builder {
        private final ShortcutInfoCompat info = new ShortcutInfoCompat();

        public Builder(Context context, String id) {
            info.context = context;
            info.id = id;
        }

        public Builder setIntent(Intent intent) {
            info.intent = intent;
            return this;
        }

        public Builder setShortLabel(CharSequence shortLabel) {
            info.shortLabel = shortLabel;
            return this;
        }

        public Builder setLongLabel(CharSequence longLabel) {
            info.longLabel = longLabel;
            return this;
        }

        public Builder setIcon(IconCompat icon) {
            info.icon = icon;
            return this;
        }

        /**
         * Unlike androidx, build() does not check for a missing intent or an empty short label;
         * androidx throws for either.
         */
        public ShortcutInfoCompat build() {
            return info;
        }
    }
}
