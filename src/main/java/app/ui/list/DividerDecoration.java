package app.ui.list;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a line between each row.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {

	private final float strokeWidth;

	private final Paint paint;

	/**
	 * Create a decoration with 2px stroke width
	 */
	public DividerDecoration() {
		this(2);
	}

	/**
	 * Create a decoration
	 *
	 * @param strokeWidth Row line stroke width in pixels
	 */
	public DividerDecoration(float strokeWidth) {
		// The stroke width sets both the line thickness and the space reserved below each row.
		this.strokeWidth = strokeWidth;

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStrokeWidth(strokeWidth);
		paint.setColor(Color.GRAY);
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView recyclerView, RecyclerView.State state) {
		super.getItemOffsets(outRect, view, recyclerView, state);

		// set line at bottom of the view (stroke)
		outRect.set(0, 0, 0, (int) Math.floor(strokeWidth));
	}

	@Override
	public void onDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.State state) {
		super.onDraw(canvas, recyclerView, state);

		RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();

		// for each child draw a straight line at its Y axis
		for (int i = 0, n = recyclerView.getChildCount(); i < n; i++) {
			final View child = recyclerView.getChildAt(i);
			final float y = lm.getDecoratedBottom(child);
			final float minX = lm.getDecoratedLeft(child);
			final float maxX = lm.getDecoratedRight(child);

			canvas.drawLine(minX, y, maxX, y, paint);
		}
	}
}
