/*
 * Shows a bundled help or credits HTML page in a WebView, chosen by a HelpPage extra and
 * defaulting to the reader help. The page loads from a virtual https origin. HelpWebViewClient
 * serves that origin from the app's assets and resources through WebViewAssetLoader, and hands
 * each navigation the page starts to an ACTION_VIEW intent instead of loading it in place. The
 * close menu item finishes with RESULT_CANCELED, and onDestroy detaches and destroys the WebView.
 */
package uk.co.dalnotra.reader.ui.help;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.webkit.WebViewAssetLoader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import app.book.LicenseCheckActivity;
import uk.nimbl.eesforschools.R;

@SuppressLint("NewApi")
public class HelpReaderActivity extends LicenseCheckActivity
{

	/**
	 * This stays null until onCreate finds it in the layout, which is why onDestroy checks it.
	 */
	public WebView webView;
	
	// region Inner Classes

	public class HelpWebViewClient extends WebViewClient
	{
		/**
		 * Maps URLs under the assets path to the app's assets and those under the resources path
		 * to its resources. Any other URL gets a null response, which lets WebView load it
		 * normally.
		 */
		public final WebViewAssetLoader assetLoader;
		
		public HelpWebViewClient() {
			WebViewAssetLoader.Builder builder = new WebViewAssetLoader.Builder();

            WebViewAssetLoader.AssetsPathHandler assetsPathHandler = new WebViewAssetLoader.AssetsPathHandler(HelpReaderActivity.this);
			// setHttpAllowed(false) matches only https URLs on this domain, so the page URL built
			// in onCreate must use https.
			builder.setDomain("appassets.androidplatform.net").setHttpAllowed(false).addPathHandler("/assets/", assetsPathHandler);

            WebViewAssetLoader.ResourcesPathHandler resourcesPathHandler = new WebViewAssetLoader.ResourcesPathHandler(HelpReaderActivity.this);
            builder.addPathHandler("/resources/", resourcesPathHandler);
            
            assetLoader = builder.build();
		}
		
		/**
		 * API 24 and later call this form. Returning true after starting the intent keeps the
		 * WebView on the help page while the link opens elsewhere.
		 */
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			HelpReaderActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
			return true;
		}

		/**
		 * Older devices call this string form instead, which behaves the same way.
		 */
		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			HelpReaderActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			return true;
		}

		/**
		 * WebView calls this off the main thread for every request the page makes, including the
		 * page itself.
		 */
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
		{
			return assetLoader.shouldInterceptRequest(request.getUrl());
		}

		/**
		 * The pre-API-24 form does the same with a parsed string URL.
		 */
		@SuppressWarnings("deprecation")
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return assetLoader.shouldInterceptRequest(Uri.parse(url));
		}
	}
	
	// endregion

	// region Members
	
	public static enum HelpPage
	{
		/**
		 * folder is the directory under assets. The string resource holds the file name without
		 * the ".html" that onCreate appends.
		 */
		READER("help", R.string.reader_help_filename),
		LIBRARY("help", R.string.library_help_filename),
		CREDITS("html", R.string.credits_filename);
		
		public final String folder;
		public final int filenameResId;
		
		private HelpPage(String folder, int filenameResId)
		{
			this.folder = folder;
			this.filenameResId = filenameResId;
		}
	}

	// endregion
	
	public HelpReaderActivity()
	{
	}

	// region Public Methods
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Used without a null check, so the activity's theme must provide an action bar.
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setLogo(R.drawable.icon_nimbl_text);
		
		Intent intent = getIntent();
		
		Serializable pageExtra = intent.getSerializableExtra("uk.co.dalnotra.reader.helppage");
		HelpPage page = HelpPage.READER;
		// A missing extra or one of another type leaves READER in place.
		if (pageExtra instanceof HelpPage)
			page = (HelpPage) pageExtra;
		
		this.setContentView(R.layout.help_reader_activity);

		// Webview
		webView = this.findViewById(R.id.help_webview);
		HelpWebViewClient client = this.new HelpWebViewClient();
		webView.setWebViewClient(client);

		StringBuilder path = new StringBuilder("https://appassets.androidplatform.net/assets/")
				.append(page.folder).append("/").append(getString(page.filenameResId)).append(".html");
		webView.loadUrl(path.toString());
	}
	
	@Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.help_menu, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		if (webView != null)
		{
			// The WebView is swapped out of the content view first, so it is off the window before
			// removeAllViews and destroy run.
			this.setContentView(new View(this));
			webView.removeAllViews();
			webView.destroy();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case R.id.help_close:
				// Tells a caller waiting for a result that the help closed without returning
				// anything.
				setResult(RESULT_CANCELED);
				finish();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
   // endregion

}
