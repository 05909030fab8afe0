/*
 * Asks the server for a badge URL in the background and hands the outcome to the listener on the
 * UI thread. doInBackground checks authentication, then posts the token, platform and app version
 * to get-badge-url and turns the JSON reply into a BadgeResult. A missing login, an I/O error, a
 * non-JSON reply or malformed JSON each yields a failure result rather than an exception.
 * onPostExecute casts the listener to LibraryActivity.AwardsCallback and calls callAwards with the
 * URI or callAwardsError with the message.
 */
package app.network;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Pair;

import app.content.AppLocator;
import app.network.prefs.SyncSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.dalnotra.reader.core.BearApplication;
import uk.co.dalnotra.reader.ui.library.LibraryActivity;
import uk.nimbl.eesforschools.R;

public class BadgeUrlTask extends AsyncTask<Void, Void, BadgeResult> {
    public BadgeListener listener;

    public BadgeUrlTask(BadgeListener listener) {
        this.listener = listener;
    }

    @Override
    public BadgeResult doInBackground(Void... voids) {
        Context context = BearApplication.instance;
        String errorMessage;
        // Without authentication no request is sent; the message falls through to the failure
        // return at the end of the method.
        if (!AppLocator.isAuthenticated(context))
            errorMessage = context.getString(R.string.error_mobapi_authentication_missing);
        else {
            String token = SyncSettings.getAuthToken(context);
            List<Pair<String, String>> parameters = new ArrayList<Pair<String, String>>();
            parameters.add(new Pair<>("token", token));
            parameters.add(new Pair<>("platform", "a"));
            parameters.add(new Pair<>("app_version", Integer.toString(context.getResources().getInteger(R.integer.app_version))));

            NetworkClient.HttpResponse httpResponse;
            try {
                httpResponse = NetworkClient.post("get-badge-url", parameters);
            } catch (IOException e) {
                // getMessage can be null for an IOException, so a fixed fallback keeps the failure
                // message non-null.
                errorMessage = e.getMessage();
                if (errorMessage == null) {
                    errorMessage = "An unidentified error occurred";
                }

                return BadgeResult.failure(errorMessage);
            }

            // Only an exact application/json content type is parsed; any other type counts as an
            // invalid server reply.
            if (!"application/json".equals(httpResponse.contentType)) {
                return BadgeResult.failure(context.getString(R.string.error_mobapi_server_invalid));
            }

            try {
                JSONObject result = new JSONObject(httpResponse.body);
                // getBoolean and getString throw JSONException when a key is missing, so a reply
                // lacking success, url or error_message ends in the catch below.
                if (result.getBoolean("success")) {
                    Uri uri = Uri.parse(result.getString("url"));
                    return new BadgeResult(true, uri, null);
                } else {
                    String message = result.getString("error_message");
                    return BadgeResult.failure(message);
                }
            } catch (JSONException e) {
                return BadgeResult.failure(context.getString(R.string.error_mobapi_server_invalid));
            }
        }

        // Reached only when the user is not authenticated, since every path in the else branch
        // returns.
        return BadgeResult.failure(errorMessage);
    }

    @Override
    public void onPostExecute(BadgeResult result) {
        boolean success = result.success;
        // A null listener drops the result silently; a listener that is not an AwardsCallback
        // makes the cast throw ClassCastException.
        if (listener != null) {
            if (success) {
                Uri uri = result.uri;
                ((LibraryActivity.AwardsCallback) listener).callAwards(uri);
            } else {
                String message = result.errorMessage;
                ((LibraryActivity.AwardsCallback) listener).callAwardsError(message);
            }
        }
    }
}
