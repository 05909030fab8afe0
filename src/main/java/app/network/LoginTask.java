/*
 * Runs one login request off the UI thread and delivers the outcome to the sign-in screen.
 * doInBackground posts the credentials, with device and app details, to endpoint. It treats the
 * reply's first line as a status word and any JSON after it as a source of error_msg, and leaves
 * token, userIdentifier or errorMessage set. onPostExecute then copies those fields into the
 * SignInProgressFragment held as listener. The public fields it reads must be assigned before the
 * task runs.
 */
package app.network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import app.concurrency.ReaderUtils;
import app.content.AppLocator;
import app.login.SignInProgressFragment;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.dalnotra.reader.core.BearApplication;
import uk.nimbl.eesforschools.R;

public class LoginTask extends AsyncTask<Void, Void, Boolean> {
    public String endpoint;
    public CredentialsSource credentials;
    public LoginListener listener;
    /**
     * Message resource used for LOGIN_REJECTED when the JSON has no error_msg.
     */
    public int failureResourceId;
    /**
     * Whether an accepted line must carry a third colon-separated field, which goes to
     * userIdentifier.
     */
    public boolean hasSecondaryValue;

    public String token = null;
    public String userIdentifier = null;
    /**
     * Set on every failing path of doInBackground.
     */
    public String errorMessage;

    public LoginTask(LoginOptions options) {
    }

    @Override
    public Boolean doInBackground(Void... params) {
        Context context = BearApplication.instance;
        List<Pair<String, String>> query = new ArrayList<>();
        // Any CredentialsSource other than Credentials fails here with ClassCastException.
        query.add(new Pair<>("email", ((Credentials)credentials).email));
        query.add(new Pair<>("password", ((Credentials)credentials).password));
        query.add(new Pair<>("device_info", ReaderUtils.getDeviceInfo()));
        query.add(new Pair<>("platform", "a"));
        query.add(new Pair<>("app_version", Integer.toString(context.getResources().getInteger(R.integer.app_version))));
        query.add(new Pair<>("app_id", BearApplication.instance.getPackageName()));
        query.add(new Pair<>("device_id", AppLocator.getDeviceId(BearApplication.instance)));

        NetworkClient.HttpResponse response;
        try {
            response = NetworkClient.post(endpoint, query);
        } catch (UnsupportedEncodingException err) {
            errorMessage = err.getMessage();
            if (errorMessage == null) errorMessage = context.getString(R.string.error_invalid_username_or_password);
            return false;
        } catch (IOException err) {
            errorMessage = err.getMessage();
            if (errorMessage == null) errorMessage = context.getString(R.string.error_reading_response);
            return false;
        }

        // An empty body has no first line; it is read as an unknown response.
        String firstLine = response.firstLine == null ? "" : response.firstLine;
        // The JSON follows the first line and one platform line separator: an 18-character first
        // line with a one-character separator puts it at index 19.
        String boundary = System.getProperty("line.separator");
        int separatorPos = firstLine.length() + boundary.length();
        // With no JSON part, or with unparseable JSON, lookup is empty and optString below falls
        // back to the resource text.
        String rawData = separatorPos < response.body.length() ? response.body.substring(separatorPos) : null;
        JSONObject lookup;
        if (rawData != null) {
            try {
                lookup = new JSONObject(rawData);
            } catch (JSONException err) {
                lookup = new JSONObject();
            }
        } else {
            lookup = new JSONObject();
        }

        if (firstLine.equals("LOGIN_REJECTED")) {
            errorMessage = lookup.optString("error_msg", context.getString(failureResourceId));
            return false;
        }
        if (firstLine.startsWith("LOGIN_ACCEPTED:")) {
            // Limit 3 keeps later colons in the last part: "LOGIN_ACCEPTED:t:u" gives three parts,
            // "LOGIN_ACCEPTED:t" gives two, and "LOGIN_ACCEPTED:" gives two with an empty token.
            String[] chunks = firstLine.split(":", 3);
            if (chunks.length != (hasSecondaryValue ? 3 : 2)) {
                errorMessage = context.getString(R.string.error_unknown_response);
                return false;
            }
            token = chunks[1];
            if (hasSecondaryValue) {
                userIdentifier = chunks[2];
            }
            return true;
        }
        if (firstLine.equals("SITE_DISABLED")) {
            errorMessage = lookup.optString("error_msg", context.getString(R.string.error_site_disabled));
            return false;
        }
        // Any other first line, the empty one included, is an unknown response.
        errorMessage = context.getString(R.string.error_unknown_response);
        return false;
    }

    /**
     * Runs on the UI thread and requires listener to be a SignInProgressFragment. Results apply
     * only while its loginState is 2; setting it to 3 turns any later delivery into a no-op.
     */
    @Override
    public void onPostExecute(Boolean result) {
        if (result) {
            SignInProgressFragment fragment = (SignInProgressFragment) listener;
            if (fragment.loginState == 2) {
                fragment.loginAccepted = true;
                fragment.isBypass = false;
                fragment.accessToken = token;
                fragment.userIdentifier = userIdentifier;
                fragment.loginState = 3;
                fragment.syncWithActivity(fragment.getActivity());
            }
        } else {
            if (errorMessage == null)
                errorMessage = BearApplication.instance.getString(R.string.error_fallback);
            SignInProgressFragment fragment = (SignInProgressFragment) listener;
            if (fragment.loginState == 2) {
                fragment.errorMessage = errorMessage;
                fragment.loginState = 3;
                fragment.syncWithActivity(fragment.getActivity());
            }
        }
    }
}
