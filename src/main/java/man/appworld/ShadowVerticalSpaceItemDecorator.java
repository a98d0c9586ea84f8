/*
 * Draws a one-dp translucent black line along the bottom edge of every attached row, within the
 * list's horizontal padding plus an extra inset on both sides. It reserves no space of its own.
 */
package man.appworld;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A plain shadow line under each row; the int is an extra inset from both sides.
 */
public class ShadowVerticalSpaceItemDecorator extends RecyclerView.ItemDecoration {
    private final Paint paint = new Paint();
    private final int inset;
    private final float lineHeight;

    public ShadowVerticalSpaceItemDecorator(Context context, int inset) {
        this.inset = inset;
        // density is pixels per dp, so the line is one dp tall on any screen; at density 3 that is
        // 3 px.
        lineHeight = context.getResources().getDisplayMetrics().density;
        paint.setColor(Color.parseColor("#33000000"));
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // getBottom is the layout position, so during item animations the line follows the
            // row's layout slot and ignores any translation.
            float top = child.getBottom();
            c.drawRect(parent.getPaddingLeft() + inset, top, parent.getWidth() - parent.getPaddingRight() - inset, top + lineHeight, paint);
        }
    }
}
