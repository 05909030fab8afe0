/*
 * Blob screens built on a WebView. loadHtml fills a template with the view's size in dp and loads
 * it with the blob's directory as the base URL, so relative references resolve inside that
 * directory.
 */
package app.blob.activity;

import android.os.Build;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import java.util.Locale;

public abstract class WebBlobActivity extends BlobActivityBase {
    public WebView webView;

    public void loadHtml(String htmlTemplate) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float pixelToDpi = metrics.density;
        float viewWidth = webView.getWidth() / pixelToDpi;
        float viewHeight = webView.getHeight() / pixelToDpi;

        webView.getSettings().setBuiltInZoomControls(true);

        String blobUrlPrefix = files.toUri(blob.directory + '/');
        // The template must take two float arguments, width then height. Locale.US keeps '.' as
        // the decimal mark. For example, 1080 px at density 3 gives 360.0, and a view not yet laid
        // out gives 0.0.
        String html = String.format(Locale.US, htmlTemplate, viewWidth, viewHeight);
        webView.loadDataWithBaseURL(blobUrlPrefix, html, "text/html", "utf-8", null);
    }

    public Boolean isSvgSupported() {
        // From KitKat on this is true. Earlier versions count as supporting SVG only if the
        // publication lists RSVG or FSVG.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT || navigator.features.contains("RSVG") || navigator.features.contains("FSVG");
    }
}
