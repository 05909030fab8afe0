/*
 * Shows an image blob full size in a web view, with an optional caption and a close button. Once
 * the first layout is done, the image is wrapped in an HTML page sized through loadHtml's %spx
 * placeholders. SVG files go in an object element when supported; any other image, or an SVG where
 * SVG is not supported, becomes a centred background image scaled to fit.
 */
package uk.co.dalnotra.reader.ui.blob;

import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import app.blob.activity.WebBlobActivity;

import uk.nimbl.eesforschools.R;

public class BlobImageActivity extends WebBlobActivity implements View.OnClickListener {

    @Override public boolean rotatesFreely() {
        return true;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (blob.option.caption != null) {
            TextView tv = findViewById(R.id.blob_caption);
            tv.setText(blob.option.caption);
        }

        webView = findViewById(R.id.blob_html_webview);
        findViewById(R.id.blob_btn_close).setOnClickListener(this);
        webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                // Removed at once so that the page is built only after the first layout.
                webView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // Lower-cased only for the extension check; the original path is what goes into
                // the page.
                String isSvg = blob.option.path.toLowerCase();
                if (isSvg.endsWith(".svg") && BlobImageActivity.this.isSvgSupported()) {
                    // The %spx placeholders are filled by loadHtml, so literal percent signs, those
                    // of the path too, are doubled as %%.
                    loadHtml("<html style='width:%spx;height:%spx'><body style='margin:0;'><object style='width:100%%;height:100%%;' type='image/svg+xml' data='" + blob.option.path.replace("%", "%%") + "'></object></body></html>");
                } else {
                    loadHtml("<html style='width:%spx;height:%spx'><body style='margin:0;background-image:url(" + blob.option.path.replace("%", "%%") + ");background-size:contain;background-position:center;background-repeat:no-repeat;'></body></html>");
                }
            }
        });
    }
}
