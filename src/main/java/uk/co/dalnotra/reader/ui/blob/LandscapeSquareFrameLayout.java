/*
 * Sizes a FrameLayout so its width never exceeds the larger of its own height and the window
 * height visible below the top of the display frame, keeping it near-square in landscape.
 * onMeasure works out a height and a width and hands both to FrameLayout as EXACTLY specs. For any
 * dimension the parent leaves unspecified, it uses the children's largest margin-inclusive size
 * instead.
 */
package uk.co.dalnotra.reader.ui.blob;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class LandscapeSquareFrameLayout extends FrameLayout
{
	public LandscapeSquareFrameLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Takes the root view's height minus the top of its visible display frame, e.g. 800 - 40 = 760
	 * when the frame starts 40 px down. It measures the whole window, not this layout.
	 */
	private int getActivityHeight()
	{
		View rootView = this.getRootView();

		Rect r = new Rect();
		rootView.getWindowVisibleDisplayFrame(r);

		return rootView.getHeight() - r.top;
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
					// Children get the parent specs unchanged, with no space used. Margins are
					// added below so the box can hold each child with its margins.
					measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
					final LayoutParams lp = (LayoutParams) child.getLayoutParams();
					maxHeight = Math.max(maxHeight, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
					maxWidth = Math.max(maxWidth, child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
				}
			}
		}

		// landscape square
		if (widthMode == MeasureSpec.UNSPECIFIED)
		{
			widthSize = maxWidth;
		}

		if (heightMode == MeasureSpec.UNSPECIFIED)
		{
			heightSize = maxHeight;
		}

		// Clamps to zero so a negative size never reaches makeMeasureSpec.
		int height = Math.max(heightSize, 0);

		// The width is capped at the height, or at the visible activity height when that is larger
		int width = Math.min(widthSize, Math.max(height, getActivityHeight()));

		// Example: widthSize 1200, height 600 and activity height 720 give a width of min(1200,
		// max(600, 720)) = 720.
		int exactHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		// With both specs EXACTLY, FrameLayout takes this box as its own measured size and fits
		// the children inside it.
		super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), exactHeightMeasureSpec);
	}
}
