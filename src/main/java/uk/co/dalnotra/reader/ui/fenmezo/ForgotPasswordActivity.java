/*
 * Opens the forgot-password form with a GET whose query carries device info, platform and app
 * version. loadForm encodes the parameters through NetworkClient and puts them after the form
 * path. buildFormUrl then turns that path into the URL that is loaded. isFormValid accepts just
 * the two forgot-password page names, and failures use the generic title.
 */
package uk.co.dalnotra.reader.ui.fenmezo;

import android.util.Pair;

import fenmezo.form.FormActivity;
import app.network.NetworkClient;
import app.concurrency.ReaderUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import uk.nimbl.eesforschools.R;

public class ForgotPasswordActivity extends FormActivity
{

	@Override
	public void loadForm()
	{
		List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
		params.add(new Pair<String, String>("device_info", ReaderUtils.getDeviceInfo()));
		params.add(new Pair<String, String>("platform", "a"));
		params.add(new Pair<String, String>("app_version", Integer.toString(getResources().getInteger(R.integer.app_version))));
		// This stays null only on the encoding-failure path, which returns before the path is
		// built.
		String paramsStr = null;
		try
		{
			paramsStr = NetworkClient.encodeParams(params);
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
			// An encoding failure shows the dialog and stops, so no page is loaded.
			showErrorDialog(getString(R.string.fenmezo_dialog_utf8_error));
			return;
		}

		// The encoded parameters follow the '?' directly, so they form the whole query of the form
		// URL.
		String path = "/forgot-password/?" + paramsStr;
		String url = buildFormUrl(path);

		// No authentication token is needed for this form.
		webView.loadUrl(url);
	}
	
	@Override
	public int getTitleResId()
	{
		return R.string.fenmezo_dialog_title_generic_failure;
	}
	
	@Override
	public boolean isFormValid(String formName)
	{
		// Names are matched exactly and are case-sensitive, so "forgot_password" with an
		// underscore does not match.
		return "forgot-password".equals(formName) || "forgot-password-done".equals(formName);
	}

}
