package app.reader.views;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import uk.co.dalnotra.reader.ui.BearWebView;

/**
 * Chrome client that consumes console messages from a WebView's content
 */
public class ConsoleChromeClient
        extends WebChromeClient
{
    /**
     * The web view argument is accepted but not kept.
     */
    public ConsoleChromeClient(BearWebView webView) {
        super();
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage)
    {
        // Returning true marks every console message as handled, so none reaches the default
        // logging.
        return true;
    }
}
