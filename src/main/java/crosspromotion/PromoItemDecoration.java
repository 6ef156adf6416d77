/*
 * Adds an 8dp gap, converted to pixels by the display density, on the left, top and right of every
 * row and none below, e.g. 21 px at density 2.625.
 */
package crosspromotion;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** Space between the rows of the promoted apps. */
public class PromoItemDecoration extends RecyclerView.ItemDecoration {
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int space = (int) (8 * view.getResources().getDisplayMetrics().density);
        outRect.set(space, space, space, 0);
    }
}
