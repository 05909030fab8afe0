/*
 * Lets the user switch between a question image and its answer image. After the first layout it
 * builds one page holding both images, where the body class, qimg or aimg, decides which shows,
 * and loads it through loadHtml. showAnswer then only swaps that class through a javascript: URL
 * and toggles the show and hide buttons, so the page is never rebuilt. showingAnswer is kept in
 * the saved instance state and picks the starting class and button.
 */
package uk.co.dalnotra.reader.ui.blob;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;

import app.blob.activity.WebBlobActivity;

import uk.nimbl.eesforschools.R;

public class BlobAnswerImageActivity extends WebBlobActivity implements View.OnClickListener {

    /**
     * True while the answer image is shown; stored under "is_showing_answer" so it survives
     * recreation.
     */
    public boolean showingAnswer = false;
    public View showButton;
    public View hideButton;

    @Override
    public boolean rotatesFreely() {
        return true;
    }

    /**
     * Needs webView and both buttons set by onCreate first; it leaves exactly one of the two
     * buttons visible.
     */
    public final void showAnswer(boolean showingAnswer) {
        String oclass = showingAnswer ? "aimg" : "qimg";
        String js = new StringBuilder("javascript:document.getElementsByTagName('body')[0].setAttribute(").append("'class', '").append(oclass).append("')").toString();
        webView.loadUrl(js);
        this.showingAnswer = showingAnswer;
        if (showingAnswer) {
            showButton.setVisibility(View.GONE);
            hideButton.setVisibility(View.VISIBLE);
        } else {
            hideButton.setVisibility(View.GONE);
            showButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The two checks are independent, and super.onClick still receives every click, including
        // the close button.
        if (id == R.id.blob_btn_show) {
            showAnswer(true);
        }
        if (id == R.id.blob_btn_hide) {
            showAnswer(false);
        }
        super.onClick(v);
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = findViewById(R.id.blob_html_webview);
        // Needed because showAnswer switches images by running JavaScript in the page.
        webView.getSettings().setJavaScriptEnabled(true);

        if (savedInstanceState != null) {
            // if we saved a value when we were killed, reinstate it now
            showingAnswer = savedInstanceState.getBoolean("is_showing_answer", showingAnswer);
        }

        showButton = findViewById(R.id.blob_btn_show);
        hideButton = findViewById(R.id.blob_btn_hide);

        // Only the button for the restored state's opposite action is made visible here; the other
        // keeps the visibility set in the layout.
        View oshow = showingAnswer ? hideButton : showButton;
        oshow.setVisibility(View.VISIBLE);

        showButton.setOnClickListener(this);
        hideButton.setOnClickListener(this);

        View view = findViewById(R.id.blob_btn_close);
        view.setOnClickListener(this);

        webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                webView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                // Lower-casing makes the test case-insensitive, so a name ending in .SVG also
                // counts.
                boolean isSvg = blob.choice.questionImage.toLowerCase().endsWith(".svg");
                String html;

                // SVG path: both images are embedded as objects and CSS hides whichever does not
                // match the body class. Otherwise, including SVG when isSvgSupported is false,
                // each class sets the body background to its image, scaled to fit and centred.
                if (isSvg && isSvgSupported()) {
                    html = new StringBuilder("<html style='width:%spx;height:%spx'><style>")
                            .append(".qimg #aobj, .aimg #qobj {display: none;}</style>")
                            .append("<body class=").append(showingAnswer? "aimg" : "qimg").append(" style='margin:0;'>")
                            .append("<object style='width:100%%;height:100%%;' type='image/svg+xml' id=qobj data='").append(blob.choice.questionImage).append("'>")
                            .append("</object>")
                            .append("<object style='width:100%%;height:100%%;' type='image/svg+xml' id=aobj data='").append(blob.choice.answerImage).append("'>")
                            .append("</object>")
                            .append("</body></html>")
                            .toString();
                } else {
                    html = new StringBuilder("<html style='width:%spx;height:%spx'><style>")
                            .append(".qimg {background-image:url(").append(blob.choice.questionImage).append(");}")
                            .append(".aimg {background-image:url(").append(blob.choice.answerImage).append(");}")
                            .append("</style><body class=").append(showingAnswer ? "aimg" : "qimg").append(" ")
                            .append("style='margin:0;background-size:contain;background-position:center;background-repeat:no-repeat'>")
                           .append("</body></html>")
                            .toString();
                }

                // The starting class comes from showingAnswer, so a restored answer state is shown
                // without a later showAnswer call.
                loadHtml(html);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The key must match the one read back in onCreate.
        super.onSaveInstanceState(outState);

        // also save our showingAnswer state
        outState.putBoolean("is_showing_answer", showingAnswer);
    }
}
