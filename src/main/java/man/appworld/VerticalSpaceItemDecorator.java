/*
 * Adds a fixed pixel gap below every row by raising each item's bottom offset; nothing is drawn,
 * so the list's background shows through.
 */
package man.appworld;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A vertical gap of the given height under each row.
 */
public class VerticalSpaceItemDecorator extends RecyclerView.ItemDecoration {
    private final int spaceHeight;

    public VerticalSpaceItemDecorator(int spaceHeight) {
        this.spaceHeight = spaceHeight;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // The offset is set for every row, the last one included, so the list also ends with a
        // gap.
        outRect.bottom = spaceHeight;
    }
}
