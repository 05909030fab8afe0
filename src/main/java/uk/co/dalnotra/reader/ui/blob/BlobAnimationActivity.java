/*
 * Shows a blob's animation page in a web view zoomed to fit. After the first layout, the view's
 * size and the blob's range give a zoom, and the blob's page is loaded at that zoom. blob and
 * files are inherited from BlobActivityBase, which also receives the close button's clicks; an
 * optional restart button reloads the page.
 */
package uk.co.dalnotra.reader.ui.blob;

import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.ImageButton;

import app.blob.activity.BlobActivityBase;

import uk.nimbl.eesforschools.R;

public class BlobAnimationActivity extends BlobActivityBase {

    public WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = findViewById(R.id.blob_html_webview);

        webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed at once, so the zoom is worked out and the page loaded only on the first
                // layout pass, when the view has its real size.
                webView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                // Scale the blob to fill the width or height, using whichever will require the smaller percentage scale:
                float scaleRatio;
                float viewWidth = webView.getWidth();
                float viewHeight = webView.getHeight();
                float blobWidth = blob.range.first;
                float blobHeight = blob.range.second;
                // The ratios are compared by cross-multiplying: an 800x600 blob in a 400x600 view
                // gives 800*600 > 400*600, so width limits it, scaleRatio is 0.5 and the initial
                // scale is 50.
                if(blobWidth * viewHeight > viewWidth * blobHeight) {
                    scaleRatio = (viewWidth / blobWidth);
                } else {
                    scaleRatio = (viewHeight / blobHeight);
                }

                // setInitialScale takes a percentage, hence the ratio times 100, rounded.
                webView.setInitialScale(Math.round(scaleRatio * 100f));
                webView.loadUrl(files.toUri(blob.getPath()));
            }
        });

        View view = findViewById(R.id.blob_btn_close);
        view.setOnClickListener(this);

        ImageButton restart = findViewById(R.id.blob_btn_restart);
        // The restart button is optional in the layout and is shown only when present; reloading
        // the page starts the animation again.
        if(null != restart) {
            restart.setVisibility(View.VISIBLE);
            restart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    webView.reload();
                }
            });
        }
    }
}
