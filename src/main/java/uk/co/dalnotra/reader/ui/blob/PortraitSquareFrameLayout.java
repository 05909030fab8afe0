/*
 * Sizes a FrameLayout so its height never exceeds its width, giving a square or wide box in
 * portrait. onMeasure measures the children only when a dimension is unspecified and uses their
 * largest margin-inclusive sizes for that dimension. One of four cases then settles both sizes,
 * and they go to FrameLayout as EXACTLY specs.
 */
package uk.co.dalnotra.reader.ui.blob;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class PortraitSquareFrameLayout extends FrameLayout
{
	public PortraitSquareFrameLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int count = getChildCount();

		int maxHeight = 0;
		int maxWidth = 0;

		// Measure the visible children only when a dimension is unspecified
		if (widthMode == MeasureSpec.UNSPECIFIED || heightMode == MeasureSpec.UNSPECIFIED)
		{
			for (int i = 0; i < count; i++)
			{
				final View child = getChildAt(i);
				if (child.getVisibility() != GONE)
				{
					// Margins count toward the largest child size, and the parent specs pass
					// through unchanged.
					measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
					final LayoutParams lp = (LayoutParams) child.getLayoutParams();
					maxHeight = Math.max(maxHeight, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
					maxWidth = Math.max(maxWidth, child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
				}
			}
		}

		// portrait square
		if (widthMode == MeasureSpec.UNSPECIFIED && heightMode == MeasureSpec.UNSPECIFIED)
		{
			// With no constraints, the height is the tallest child and the width grows to at least
			// that, e.g. children 300 wide and 500 tall give a 500 by 500 box.
			widthSize = Math.max(maxHeight, maxWidth);
			heightSize = maxHeight;
		}
		else if (heightMode == MeasureSpec.UNSPECIFIED)
		{
			// The height follows the children but is cut to the given width, e.g. width 400 and
			// children 500 tall give height 400.
			heightSize = Math.min(maxHeight, widthSize);
		}
		else if (widthMode == MeasureSpec.UNSPECIFIED)
		{
			// The width grows to at least the given height, e.g. height 600 and children 450 wide
			// give width 600.
			widthSize = Math.max(maxWidth, heightSize);
		}
		else
		{
			// An AT_MOST size is used the same as an EXACTLY one here, e.g. 400 by 700 becomes 400
			// by 400.
			heightSize = Math.min(widthSize, heightSize);
		}

		int height = Math.max(heightSize, 0);

		// Both sizes are clamped at zero and passed as EXACTLY, so this box becomes the measured
		// size.
		super.onMeasure(MeasureSpec.makeMeasureSpec(Math.max(widthSize, 0), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Math.max(height, 0), MeasureSpec.EXACTLY));
	}
}
