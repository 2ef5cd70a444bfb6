/*
 * Stand-in for androidx.cardview's CardView (not served as a jar): a FrameLayout with a rounded,
 * filled background.
 */
package androidx.cardview.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CardView extends FrameLayout {
    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setStroke(1, Color.LTGRAY);
        background.setCornerRadius(8 * context.getResources().getDisplayMetrics().density);
        setBackground(background);
    }
}
