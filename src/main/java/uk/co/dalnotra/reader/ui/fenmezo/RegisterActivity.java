package uk.co.dalnotra.reader.ui.fenmezo;

import android.content.Intent;
import android.net.Uri;
import android.util.Pair;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.content.AppLocator;
import fenmezo.form.FormActivity;
import app.network.NetworkClient;
import app.concurrency.ReaderUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import uk.co.dalnotra.reader.core.BearApplication;
import uk.nimbl.eesforschools.R;

/**
 * Loads the registration form and, once Fenmezo reports the new account, returns its token and user
 * to the caller with RESULT_OK.
 */
public class RegisterActivity extends FormActivity
{

	// region Inner Classes
	
	public class RegisterWebViewClient extends FormWebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String urlStr)
		{
			Uri uri = Uri.parse(urlStr);

			if ("fenmezo".equals(uri.getScheme()))
			{
				String urlPath = uri.getSchemeSpecificPart();
				if (urlPath != null && urlPath.startsWith("register?"))
				{
					String query = uri.getEncodedQuery();
					Intent intent = readCredentialsFromFenmezo(query);
					// A URI without both token and user isn't consumed and goes on to the
					// superclass.
					if (intent != null)
					{
						// Hand the credentials from the URI back to the caller.
						setResult(RESULT_OK, intent);
						finish();

						return true;
					}
				}
			}

			return super.shouldOverrideUrlLoading(view, urlStr);
		}

		public RegisterWebViewClient()
		{
			super();
		}
		
	}

	// endregion
	
	// region Static Methods

	// Reads the credentials from the query of a fenmezo register URI.
	private static Intent readCredentialsFromFenmezo(String query)
	{
		String token = null;
		String username = null;
		String action = null;
		if (query != null)
		{
			String[] pairs = query.split("&");
			for (String pair : pairs)
			{
				if (pair.startsWith("token="))
				{
					try
					{
						token = URLDecoder.decode(pair.substring("token=".length()), "utf-8");
					}
					catch (UnsupportedEncodingException e)
					{
						return null;
					}
				}
				if (pair.startsWith("user="))
				{
					try
					{
						username = URLDecoder.decode(pair.substring("user=".length()), "utf-8");
					}
					catch (UnsupportedEncodingException e)
					{
						return null;
					}
				}
				if (pair.startsWith("action="))
				{
					// The action is percent-decoded once; a '+' in it stays a '+'.
					action = Uri.decode(pair.substring("action=".length()));
				}
			}
		}
		// The action is optional. When it is absent, the extra is still put, with a null value.
		if (token == null || username == null)
		{
			// The query doesn't contain the user credentials.
			return null;
		}

		Intent intent = new Intent();
		intent.putExtra("uk.co.dalnotra.reader.token", token);
		intent.putExtra("uk.co.dalnotra.reader.user_identifier", username);
		intent.putExtra("uk.co.dalnotra.reader.action", action);

		return intent;
	}

	// endregion
	
	public RegisterActivity()
	{
	}

	// region Public Methods
	
	@Override
	public void loadForm()
	{
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>("device_info", ReaderUtils.getDeviceInfo()));
		params.add(new Pair<String, String>("platform", "a"));
		params.add(new Pair<String, String>("app_version", Integer.toString(getResources().getInteger(R.integer.app_version))));
		params.add(new Pair<String, String>("app_id", this.getPackageName()));
		// The device id is read through the application context, not this activity.
		params.add(new Pair<String, String>("device_id", AppLocator.getDeviceId(BearApplication.instance)));
		String paramsStr = null;
		try
		{
			paramsStr = NetworkClient.encodeParams(params);
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
			showErrorDialog(getString(R.string.fenmezo_dialog_utf8_error));
			return;
		}

		String path = "/register/?" + paramsStr;
		String url = buildFormUrl(path);

		// No authentication token is needed for this form.
		webView.loadUrl(url);
	}
	
	
	@Override
	public int getTitleResId()
	{
		return R.string.fenmezo_dialog_title_register_failed;
	}
	
	// region virtual Methods
	
	@Override
	public boolean isFormValid(String formName)
	{
		return "register".equals(formName);
	}
	
	@Override
	public WebViewClient createWebViewClient()
	{
		return this.new RegisterWebViewClient();
	}
	
	// endregion

	// endregion

}
