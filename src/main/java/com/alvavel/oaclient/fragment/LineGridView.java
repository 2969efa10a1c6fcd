/*
 * GridView that, after drawing its children, strokes gray borders around each visible cell. The
 * column count is the grid's width divided by the first child's width, and each cell then draws
 * the edges its position calls for.
 */
package com.alvavel.oaclient.fragment;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

import com.alvavel.oaclient.R;

public class LineGridView extends GridView {

	public LineGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public LineGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LineGridView(Context context) {
		super(context);

	}

	

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		View localView = getChildAt(0);
		if (localView == null) {
			return;
		}
		int columnWidth = localView.getWidth();
		int k = getWidth();
		// Example: a 720-pixel grid with 240-pixel cells gives c = 3.
		int c = k / columnWidth;
		int child_count = getChildCount();
		
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(getContext().getResources().getColor(R.color.gray_c));
		
		for (int i = 0; i < child_count; i++) {
			int j = i + 1;
			View cellView = getChildAt(i);
			// Only the first three children get a top edge, which covers the first row when there
			// are three columns.
			if (i < 3) {
				canvas.drawLine(cellView.getLeft(), cellView.getTop(), cellView.getRight(), cellView.getTop(), paint);
			}
			// Cells that start a row get a left edge; each cell draws its own right and bottom
			// edges below.
			if (i % c == 0) {
				canvas.drawLine(cellView.getLeft(), cellView.getTop(), cellView.getLeft(), cellView.getBottom(), paint);
			}
			if ((j % c == 0)) {
				canvas.drawLine(cellView.getLeft(), cellView.getBottom(), cellView.getRight(), cellView.getBottom(), paint);
				canvas.drawLine(cellView.getRight(), cellView.getTop(), cellView.getRight(), cellView.getBottom(), paint);
			} else if (j > (child_count - (child_count % c))) {
				canvas.drawLine(cellView.getRight(), cellView.getTop(), cellView.getRight(), cellView.getBottom(), paint);
				canvas.drawLine(cellView.getLeft(), cellView.getBottom(), cellView.getRight(), cellView.getBottom(), paint);
			} else {
				canvas.drawLine(cellView.getRight(), cellView.getTop(), cellView.getRight(), cellView.getBottom(), paint);
				canvas.drawLine(cellView.getLeft(), cellView.getBottom(), cellView.getRight(), cellView.getBottom(), paint);
			}
		}

	}
}
