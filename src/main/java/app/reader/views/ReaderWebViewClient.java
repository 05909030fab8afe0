/*
 * Customises how the reader's WebView loads resources and links. Two configured URLs are answered
 * locally: a grade-dependent stylesheet read from the publication, and a script read from the app
 * assets. Link clicks are routed by scheme. "bear" links go to the view's listener, and "bearfile"
 * links open a publication file in another app through a content URI. "mailto" opens a mail app,
 * and web links open a browser or a custom tab. Any other scheme is left to the WebView.
 */
package app.reader.views;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.book.PublicationHost;
import app.content.AppLocator;
import app.content.MimeTypes;
import app.content.PublicationFiles;
import app.network.prefs.SyncSettings;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import uk.co.dalnotra.reader.ui.BearWebView;
import uk.nimbl.eesforschools.R;

/**
 * Implement Bear-specific webViewClient bits
 */
public class ReaderWebViewClient
        extends WebViewClient
{
    /**
     * The view whose context, listener and resources the handlers use. It may differ from the
     * WebView passed to each callback.
     */
    public final BearWebView webView;
    /**
     * Exact URL strings compared with equals. Only a request matching one of them is intercepted.
     */
    public final String gradeCssUrl;
    public final String polarScriptUrl;

    public ReaderWebViewClient(BearWebView webView, String gradeCssUrl, String polarScriptUrl) {
        super();
        this.webView = webView;
        this.polarScriptUrl = polarScriptUrl;
        this.gradeCssUrl = gradeCssUrl;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url)
    {
        if (url.equals(gradeCssUrl))
        {
            // The stylesheet is picked at runtime according to the grade offset setting.
            PublicationHost container = AppLocator.getPublicationHost(webView.getContext());
            PublicationFiles files = container.getPublication();

            int gradeOffset = SyncSettings.getGradeOffset(files.context);
            InputStream stream;
            try {
                // The stylesheet name embeds the current offset, so an offset of -1 reads
                // "assets/grade_offset-1.css" from the publication.
                stream = new BufferedInputStream(files.openStream("assets/grade_offset" + gradeOffset + ".css"));
            } catch (IOException e) {
                // If the file cannot be opened, an empty body is served as CSS, so the page still
                // loads with no grade styling.
                byte[] failed = {};
                stream = new ByteArrayInputStream(failed);
            }

            return new WebResourceResponse("text/css", "utf-8", stream);
        } else if (url.equals(polarScriptUrl)) {
            // The script is served from the app assets.
            InputStream stream;
            try {
                stream = webView.getContext().getAssets().open("js/polar.js");
            } catch (IOException e) {
                // As with the stylesheet, a missing asset yields an empty script instead of a
                // failed request.
                byte[] failed = {};
                stream = new ByteArrayInputStream(failed);
            }
            return new WebResourceResponse("application/javascript", "utf-8", stream);
        } else {
            // Null lets the WebView fetch every other request itself.
            return null;
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webWindow, String urlStr)
    {
        Uri uri = Uri.parse(urlStr);

        switch (uri.getScheme())
        {
            case "bear": {
                // Drop the leading "//" of the scheme-specific part.
                String target = uri.getSchemeSpecificPart().substring(2);
                BearWebView.OnBearLinkFollowedListener linkFollowedListener = webView.linkFollowedListener;
                if (linkFollowedListener != null) {
                    linkFollowedListener.onLinkFollowed(target);
                }
                return true;
            }
            case "bearfile": {
                Intent intent = new Intent(Intent.ACTION_VIEW);

                String filePath = uri.getSchemeSpecificPart();
                // The scheme-specific part starts with "//", which is dropped.
                String fileUrl = filePath.substring(2);

                // Any path holding a ".." segment is dropped silently. The true return still stops
                // the WebView from loading it.
                if (!isWithinFilesRoot(fileUrl)) {
                    return true;
                }

                String fileProviderAuthority =
                        webView.getContext().getString(R.string.file_provider_authority);

                PublicationHost container =
                        AppLocator.getPublicationHost(webView.getContext());
                PublicationFiles files = container.getPublication();
                File file = files.fileFor(fileUrl);
                Uri publicUri =
                        FileProvider.getUriForFile(webView.getContext(), fileProviderAuthority, file);

                int slashIndex = fileUrl.lastIndexOf("/");
                int dotIndex = fileUrl.lastIndexOf(".");

                // A type is looked up only when a dot falls after the first character of the last
                // segment and before the end. For "docs/a.pdf" the slash is at 4 and the dot at 6,
                // so the suffix is "pdf". "x/.rc" and "name." both get no type.
                if ((dotIndex > slashIndex + 1) && (dotIndex < fileUrl.length() - 1)) {
                    String suffix = fileUrl.substring(dotIndex + 1);

                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix);
                    // The platform map is tried first, and the app's own table is consulted only
                    // when the platform map has no entry.
                    if (mimeType == null) mimeType = MimeTypes.MIME_TYPES.get(suffix);

                    if (mimeType != null)
                        intent.setDataAndType(publicUri, mimeType);
                    else
                        intent.setData(publicUri);
                } else
                    intent.setData(publicUri);

                // The receiving app needs this grant to read the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                try {
                    webView.getContext().startActivity(intent);
                } catch(ActivityNotFoundException e) {
                    Toast.makeText(webView.getContext(), R.string.no_external_reader_message, Toast.LENGTH_LONG).show();
                }

                return true;
            }
            case "mailto": {
                try {
                    // Display mail application.
                    webView.getContext().startActivity(new Intent(Intent.ACTION_SENDTO, uri));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(webView.getContext(), R.string.no_external_email_client_message, Toast.LENGTH_LONG).show();
                }
                return true;
            }

            case "ctab-http":
            case "ctab-https":
            case "http":
            case "https":
            {
                boolean customTab = false;
                if (uri.getScheme().equals("ctab-http") || uri.getScheme().equals("ctab-https")) {
                    customTab = true;
                    urlStr = urlStr.substring(5);
                    uri = Uri.parse(urlStr);
                }

                try {
                    if (customTab) {
                        Intent ctIntent = new Intent(Intent.ACTION_VIEW);
                        // Forcing the top byte to 0xFF gives the colour full alpha.
                        Integer toolbarColor = ContextCompat.getColor(webView.getContext(), R.color.custom_toolbar) | 0xFF000000; // ensure opaque

                        // Ensure we have a session binder for the extras
                        if (!ctIntent.hasExtra("android.support.customtabs.extra.SESSION")) {
                            Bundle sessionExtras = new Bundle();
                            // A session extra with a null binder is attached under the custom-tabs
                            // key.
                            sessionExtras.putBinder("android.support.customtabs.extra.SESSION", null);
                            ctIntent.putExtras(sessionExtras);
                        }

                        // Allow instant apps.
                        Bundle activityOptions = new Bundle();
                        activityOptions.putBoolean("android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS", true);
                        ctIntent.putExtras(activityOptions);

                        activityOptions = new Bundle();
                        if (toolbarColor != null)
                            activityOptions.putInt("android.support.customtabs.extra.TOOLBAR_COLOR", toolbarColor);

                        ctIntent.putExtras(activityOptions);

                        // Default share state
                        ctIntent.putExtra("androidx.browser.customtabs.extra.SHARE_STATE", 0);

                        Context context = webView.getContext();

                        ctIntent.setData(uri);
                        ContextCompat.startActivity(context, ctIntent, null);
                    } else {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                        webView.getContext().startActivity(browserIntent);
                    }

                } catch (ActivityNotFoundException e) {
                    // do nothing to prevent crashes
                }

                // Each of the four web schemes is consumed even when no app could open it.
                return true;
            }
        }

        // Let the WebView load all other URIs itself.
        // False hands any other scheme back to the WebView to load in place.
        return false;
    }

    /**
     * Splits on "/" and rejects the path if any segment is exactly "..", so "a/../b" fails while
     * "a/..b" passes.
     */
    private static boolean isWithinFilesRoot(String relativePath)
    {
        for (String segment : relativePath.split("/")) {
            if (segment.equals("..")) {
                return false;
            }
        }
        return true;
    }
}
