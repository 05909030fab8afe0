/*
 * Shows publication pages: the constructor installs console and reader clients pointing at the
 * publication's stylesheet and script, enables JavaScript and file access, clears the cache when
 * SettingsChangeFlag asks, and listens to sync preferences. A change to grade-offset swaps the
 * page's grizzly-grade stylesheet through a javascript: URL, and dispatchBearEvent fires DOM
 * events the same way. destroy unregisters the listener and sets destroyed, after which loadUrl
 * drops every request. Keyboard flags are adjusted per input field.
 */
package uk.co.dalnotra.reader.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.book.Publication;
import app.book.SettingsChangeFlag;
import app.content.AppLocator;
import app.content.PublicationFiles;
import app.deeplink.NavigationStub;
import app.network.prefs.SyncSettings;
import app.reader.views.ConsoleChromeClient;
import app.reader.views.ReaderWebViewClient;

public class BearWebView extends WebView implements SharedPreferences.OnSharedPreferenceChangeListener {

    public interface OnBearLinkFollowedListener {
        void onLinkFollowed(String url);
    }

    /**
     * Static, so every BearWebView shares this one NavigationStub.
     */
    public static final NavigationStub sharedHelper = new NavigationStub();
    public boolean destroyed = false;

    /**
     * Stays null until setOnBearLinkFollowedListener is called.
     */
    public OnBearLinkFollowedListener linkFollowedListener = null;

    public BearWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWebChromeClient(new ConsoleChromeClient(this));
        // Both URIs are resolved against the host's publication files, so a publication must be
        // available whenever this view is inflated.
        final PublicationFiles f = AppLocator.getPublicationHost(getContext()).getPublication();
        setWebViewClient(new ReaderWebViewClient(
                this,
                f.toUri("assets/grade_default.css"),
                f.toUri("../js/polar.js")));
        WebSettings settings = this.getSettings();
        // In the layout editor preview none of the settings or the preference listener are set up.
        if (!this.isInEditMode()) {
            settings.setLayoutAlgorithm(
                    WebSettings.LayoutAlgorithm.NORMAL);
            settings.setJavaScriptEnabled(true);
            settings.setAllowFileAccessFromFileURLs(true);
            settings.setAllowFileAccess(true);

            settings.setTextZoom(100);

            // The flag is read and reset before clearing, so only the first view built after it is
            // raised clears the cache; later views see false.
            boolean clear = SettingsChangeFlag.needsCacheClear;
            SettingsChangeFlag.needsCacheClear = false;
            if(clear) {
                this.clearCache(true);
            }

            SyncSettings.getPreferences(getContext()).registerOnSharedPreferenceChangeListener(this);
        }
    }

    /**
     * Link up a navigation listener to this web view
     */
    public void setOnBearLinkFollowedListener(OnBearLinkFollowedListener listener){
        this.linkFollowedListener = listener;
    }

    /**
     * msg becomes part of the event name: dispatchBearEvent("resize") fires a non-bubbling,
     * non-cancelable 'bear-resize' event on document.
     */
    public void dispatchBearEvent(String msg) {
        String jsCode = "javascript:var _evt=document.createEvent('Event');" +
                "_evt.initEvent('bear-" + msg + "',false,false);" +
                "document.dispatchEvent(_evt)";

        this.loadUrl(jsCode);
    }

    @Override
    public void destroy() {
        // Unregistering before super.destroy stops preference changes from reaching a torn-down
        // view.
        SyncSettings.getPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(this);
        destroyed = true;
        super.destroy();
    }

    @Override
    public void loadUrl(String url) {
        // After destroy every load, including the javascript: URLs from dispatchBearEvent and the
        // preference listener, is ignored.
        if (!destroyed) {
            super.loadUrl(url);
        }
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return super.onCheckIsTextEditor();
    }

    /* Number fields get word and character capitalisation flags. Single-line text fields become
       visible-password fields without suggestions, auto-correction or capitalisation,
       unless keyboard prompts are enabled for the publication.
    */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {

        InputConnection con = super.onCreateInputConnection(outAttrs);
        // This is a bit test, not a class comparison, so phone fields (class 3, which contains the
        // number bit 2) also get the capitalisation flags.
        if((outAttrs.inputType & InputType.TYPE_CLASS_NUMBER) == InputType.TYPE_CLASS_NUMBER) {
            outAttrs.inputType |= InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
        }
        // Only single-line fields of the text class are changed; multi-line fields keep their
        // keyboard behaviour.
        if((outAttrs.inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT &&
                (outAttrs.inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0) {
            boolean showKeyboardPrompts = Publication.forContext(getContext()).showKeyboardPrompts;
            if (!showKeyboardPrompts) {
                outAttrs.inputType |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                outAttrs.inputType &= ~(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE
                        | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
                        | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                        | InputType.TYPE_TEXT_FLAG_CAP_WORDS
                        | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                // Clearing the variation bits first makes visible-password replace, rather than
                // merge with, a variation such as email.
                outAttrs.inputType &= ~InputType.TYPE_MASK_VARIATION;
                outAttrs.inputType |= InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;

            }
        }
        return con;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Other keys are ignored. The clamped offset replaces the $, so an offset of 2 points
        // grizzly-grade at ../assets/grade_offset2.css.
        if("grade-offset".equals(key)) {
            this.loadUrl("javascript:document.getElementById('grizzly-grade').setAttribute('href', '../assets/grade_offset$.css')".replace(
                    "$",
                    "" + SyncSettings.clampGradeOffset(sharedPreferences, getContext())));
        }
    }
}
