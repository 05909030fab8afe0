/*
 * A SurfaceView that shrinks one measured side so its shape matches videoWidth to videoHeight;
 * callers set both fields before layout.
 */
package uk.co.dalnotra.reader.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class AspectRatioSurfaceView extends SurfaceView {

    public int videoHeight;
    public int videoWidth;

    public AspectRatioSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = SurfaceView.getDefaultSize(videoWidth, widthMeasureSpec);
        int height = SurfaceView.getDefaultSize(videoHeight, heightMeasureSpec);
        // While either video size is zero or less the default size is kept, which also avoids
        // dividing by zero. Example: video 1920x1080 in a 1000x1000 space gives 1920*1000 >
        // 1000*1080, so height becomes 1000*1080/1920 = 562.
        if (videoWidth > 0 && videoHeight > 0) {
            if ( videoWidth * height  > width * videoHeight ) {
                // We are too wide
                height = width * videoHeight / videoWidth;
            } else if ( videoWidth * height  < width * videoHeight ) {
                // We are too high
                width = height * videoWidth / videoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }
}
