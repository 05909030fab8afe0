/*
 * An edit text that draws a ruled line under each text line, in the note_lines colour, filling the
 * view's full height even when there is little or no text.
 */
package uk.co.dalnotra.reader.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import uk.nimbl.eesforschools.R;

public class LinedEditText extends AppCompatEditText {

    // we need this constructor for LayoutInflater
    public LinedEditText(Context context, AttributeSet attrs){
        super(context, attrs);
        // Built once here and reused on every onDraw instead of being allocated per frame.
        mRect = new Rect();
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setColor(ContextCompat.getColor(context, R.color.note_lines));
    }

    public Rect mRect;
    public Paint mPaint;

    @Override
    public void onDraw(Canvas canvas) {
        // The rule count is the larger of the lines that fit and the lines of text; a 300px view
        // with 30px lines and 4 text lines draws 10 rules.
        int height = (getHeight() / getLineHeight());
        height = getLineCount() > height ? getLineCount() : height;

        Rect r = mRect;
        Paint paint = mPaint;

        // get the rectangle of the first line
        int baseline = getLineBounds(0, r);

        for (int i = 0; i < height; i++) {
            canvas.drawLine(r.left, baseline + 1, r.right, baseline + 1, paint);          // draw a line under the current text
            baseline += getLineHeight();         // move down the y position
        }

        // Called after the rules are drawn so the text is painted on top of them.
        super.onDraw(canvas);
    }
}
