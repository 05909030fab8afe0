package uk.co.dalnotra.reader.ui.fenmezo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.content.AppLocator;
import fenmezo.form.FormActivity;
import app.network.NetworkClient;
import app.network.prefs.SyncSettings;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import uk.nimbl.eesforschools.R;

/**
 * Opens a Fenmezo form for a signed-in user. The form comes from an intent extra, and the auth
 * token is posted to the mobile login page with the form path passed as next.
 */
public class AuthenticatedFenmezoActivity extends FormActivity
{
	// region Inner Classes

	public class FenmezoWebViewClient extends FormWebViewClient
	{
		public FenmezoWebViewClient()
		{
			super();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			Uri uri = Uri.parse(url);

			// Fenmezo reports the status of a form through fenmezo:// URLs.
			if ("fenmezo".equals(uri.getScheme()))
			{
				if (matchesAction(uri, "badauth"))
				{
					showErrorDialog(getString(R.string.fenmezo_dialog_message_badauth));

					return true;
				}
				else if (matchesAction(uri, "badnext"))
				{
					showErrorDialog(getString(R.string.fenmezo_dialog_message_badnext));

					return true;
				}
				else if (matchesAction(uri, "timeout"))
				{
					showErrorDialog(getString(R.string.fenmezo_dialog_message_timeout));
					
					return true;
				}
				else if (matchesAction(uri, "assigned"))
				{
					// "assigned" is the only success status: the caller gets RESULT_FIRST_USER
					// before the activity finishes.
					setResult(RESULT_FIRST_USER);
					showMessageToast(uri);
					finish();
					
					return true;
				}
			}

			return super.shouldOverrideUrlLoading(view, url);
		}
	}

	// endregion

	public AuthenticatedFenmezoActivity()
	{
	}

	// region Members

	public FenmezoForm form;

	// endregion
	
	// region Public Methods
	
	public static enum FenmezoForm
	{
		/**
		 * The path is appended after "next=" in loadForm, and the title is used for this form's
		 * error dialog.
		 */
		ACCOUNT_DETAILS("account-details/", R.string.fenmezo_dialog_title_account_details_failed),
		CHANGE_PASSWORD("account-details/change-password/", R.string.fenmezo_dialog_title_change_password_failed),
		ACTIVATION_CODE("use-activation-code/", R.string.fenmezo_dialog_title_activation_code_failed);

		public final String path;
		public final int titleResId;
		
		private FenmezoForm(String path, int titleResId)
		{
			this.path = path;
			this.titleResId = titleResId;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The form is read before super.onCreate so it is already set for anything the superclass
		// calls during creation.
		Intent intent = getIntent();
		
		Serializable formExtra = intent.getSerializableExtra("uk.co.dalnotra.reader.kodiakform");
		// With a missing or unknown extra, form stays null: loadForm then loads nothing and the
		// generic failure title is used.
		if (formExtra instanceof FenmezoForm)
			this.form = (FenmezoForm) formExtra;

		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Make sure we're still signed in.
		if (SyncSettings.getAuthToken(this) == null)
			AppLocator.startLicenseCheck(this);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// This runs only when the activity is really finishing, not on a configuration change.
		// CookieManager is shared, so cookies of every WebView in the app are cleared.
		if (isFinishing())
			// Remove any cookies that may be left.
			CookieManager.getInstance().removeAllCookie();
	}

	// region virtual Methods
	
	@Override
	public WebViewClient createWebViewClient()
	{
		return this.new FenmezoWebViewClient();
	}
	
	@Override
	public boolean isFormValid(String formName)
	{
		return "account_details".equals(formName) || "change_password".equals(formName) || "activation_code".equals(formName) || "invitation_code".equals(formName) || "invitation_code_confirm".equals(formName);
	}

	@Override
	public void loadForm()
	{
		if (form != null)
		{
			String path = form.path;

			// Add an extra if needed
			Intent intent = getIntent();

			String extra = intent.getStringExtra("uk.co.dalnotra.reader.kodiakextrapath");
			if (extra != null)
				path = path + extra;

			// For example, CHANGE_PASSWORD with the extra "abc/" gives
			// "/login-mob/?next=account-details/change-password/abc/".
			path = "/login-mob/?next=" + path;
			String url = buildFormUrl(path);

			String token = SyncSettings.getAuthToken(this);

			// The form is only posted when we have an auth token.
			if (token != null)
			{
				List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();

				try
				{
					params.add(new Pair<String, String>("token", URLEncoder.encode(token, "utf-8")));
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
					showErrorDialog(getString(R.string.fenmezo_dialog_utf8_error));
					// If the token can't be encoded, nothing is posted.
					return;
				}

				// The platform is always sent as "a", and the same value is used by the other
				// Fenmezo forms.
				params.add(new Pair<String, String>("platform", "a"));

				params.add(new Pair<String, String>("app_version", Integer.toString(getResources().getInteger(R.integer.app_version))));
				params.add(new Pair<String, String>("bear_interface_language", getString(R.string.interface_language_code)));
				try
				{
					String paramsStr = NetworkClient.encodeParams(params);
					// getBytes() uses the platform default charset.
					byte[] postData = paramsStr.getBytes();
					webView.postUrl(url, postData);
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
					showErrorDialog(getString(R.string.fenmezo_dialog_utf8_error));
				}
			}
		}
	}
	
	@Override
	public int getTitleResId()
	{
		return this.form == null ? R.string.fenmezo_dialog_title_generic_failure : this.form.titleResId;
	}
	
	// endregion

	// endregion

}
