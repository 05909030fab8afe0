package fenmezo.form;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.book.BaseActivity;
import app.network.prefs.SyncSettings;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import uk.nimbl.eesforschools.R;

/** An activity which loads a form from the MobAPI in a {@link WebView} and reports the result. */
public abstract class FormActivity extends BaseActivity {

   /** Returns the identifier of a string resource containing the title to be displayed in the dialog
    * when an error occurs. */
   public abstract int getTitleResId();

   /** Creates the {@link WebViewClient} that will be used by the instance {@link #webView}. */
   public WebViewClient createWebViewClient() {
      return new FormWebViewClient();
   }

   /** Loads the form into the {@link WebView}. */
   public abstract void loadForm();

   /** Determine whether {@code formId} matches the expected ID for this form. */
   public abstract boolean isFormValid(String formId);

   /** <code>true</code> if this activity has displayed an error dialog already.
    * Used to show at most one error dialog. */
   public boolean errorShown = false;

   /** Determine if a URI's action matches a particular value */
   public boolean matchesAction(Uri uri, String action) {
      String spi = uri.getSchemeSpecificPart();
      // Matching "fenmezo:cancel" or "fenmezo:cancel?message=x", but not "fenmezo:cancelled", so a
      // prefix alone never triggers an action.
      return spi.equals(action) || spi.startsWith(action + "?");
   }

   /** Build a URL to a particular form using the configured endpoint URL
    *
    * @param path the path to the form excluding any prefix provided by the endpoint
    */
   public String buildFormUrl(String path) {
      String endpoint = SyncSettings.getMobapiEndpoint(this);
      String suffix = "/mobapi/";
      if (endpoint.endsWith(suffix)) {
         endpoint = endpoint.substring(0, endpoint.length() - suffix.length());
      }
      return endpoint + path;
   }

   /** Send a toast message if one was provided by the page
    *
    * @param uri URI of the close page loaded by the form
    */
   public void showMessageToast(Uri uri) {
      // only a single message parameter is supported
      String message = null;
      String queryString = uri.getEncodedQuery();
      if (queryString != null) {
         // Only the first "message=" parameter is used; the loop stops at it.
         for (String parameter : queryString.split("&")) {
            final String prefix = "message=";
            if (parameter.startsWith(prefix)) {
               try {
                  message = URLDecoder.decode(parameter.substring(prefix.length()), "utf-8");
               } catch (UnsupportedEncodingException e) {
                  // utf-8 is guaranteed to be available in an android device
                  message = null;
               }
               break;
            }
         }
      }
      if (message != null) {
         Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
      }
   }

   /** JavaScript bridge through which the page reports its form id */
   public class FormJsBridge {

      @JavascriptInterface
      public void didLoadForm(String formId) {
         // when the page completes it loads the following JS call, if
         // the form id isn't the one expected then show an error
         if (!isFormValid(formId)) {
            runOnUiThread(new FormErrorRunnable(FormActivity.this));
         }
      }
   }

   /** A {@link WebViewClient} which terminates page loading on errors, TLS problems and button
    * presses.
    */
   public class FormWebViewClient extends WebViewClient {

      /** Asks the page to report its form id through the JavaScript bridge once loading finishes.
       */
      @Override
      public void onPageFinished(WebView view, String url) {
         runOnUiThread(new Runnable() {
            @Override
            public void run() {
               // Relies on the page defining window.mobileFormId and on the "formIdentifier"
               // bridge added in onCreate.
               view.loadUrl("javascript:window.formIdentifier.didLoadForm(window.mobileFormId)");
            }
         });
      }

      /** Displays a dialog which returns to the form's owner with result {@link Activity#RESULT_CANCELED} */
      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
         // Any load error goes through showErrorDialog, so only the first error of many is shown.
         showErrorDialog(description);
      }

      /** Displays a dialog which returns to the form's owner with result {@link Activity#RESULT_CANCELED} */
      @Override
      public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
         String title = getString(R.string.fenmezo_dialog_ssl_error) + " " + error.getUrl();
         String message = "\n\n" + error.toString();
         showErrorDialog(title + message);
         // Cancelling the handler stops the load, so pages with certificate errors are never
         // shown.
         handler.cancel();
      }


      /** Handle a link click by interpreting the navigation in a suitable way
       *
       * @param url the URL whose link was clicked
       */
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
         Uri uri = Uri.parse(url);
         // Custom "fenmezo:" links are how the form's buttons report their outcome; each branch
         // returns true so the WebView never tries to load them.
         if ("fenmezo".equals(uri.getScheme())) {
            // button pressed
            boolean canceled = matchesAction(uri, "cancel");
            boolean completed = matchesAction(uri, "done");
            boolean forbidden = matchesAction(uri, "forbidden");
            // Cancel is checked before forbidden and done, so a link matching more than one action
            // is treated as cancelled.
            if (canceled) {
               setResult(RESULT_CANCELED);
               showMessageToast(uri);
               finish();
               return true;
            } else if (forbidden) {
               // A forbidden form ends through the error dialog, whose button finishes the
               // activity as cancelled.
               showErrorDialog(getString(R.string.fenmezo_dialog_message_forbidden));
               return true;
            } else if (completed) {
               setResult(RESULT_OK);
               showMessageToast(uri);
               finish();
               return true;
            } else {
               showErrorDialog(getString(R.string.fenmezo_dialog_message_unhandled) + uri.getSchemeSpecificPart());
               return true;
            }
         } else if ("ext-http".equals(uri.getScheme()) || "ext-https".equals(uri.getScheme())) {
            try {
               // Remove "ext-" from the prefix now the URl is intercepted
               uri = Uri.parse(url.substring(4));
               startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException e) {
               Toast.makeText(FormActivity.this, R.string.no_external_browser_message, Toast.LENGTH_LONG).show();
            }
            return true;
         } else if ("mailto".equals(uri.getScheme())) {
            try {
               startActivity(new Intent(Intent.ACTION_SENDTO, uri));
            } catch (ActivityNotFoundException e) {
               Toast.makeText(FormActivity.this, R.string.no_external_email_client_message, Toast.LENGTH_LONG).show();
            }
            return true;
         }
         // Other schemes load inside the WebView as normal.
         return false;
      }
   }

   /* dialog which displays an error message and closes the activity as cancelled */
   public static class ErrorDialogFragment extends DialogFragment {

      @Override
      public Dialog onCreateDialog(Bundle savedInstanceState) {
         AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

         Bundle args = this.getArguments();
         builder.setTitle(args.getString("title"));
         builder.setMessage(args.getString("message"));

         // Add the buttons
         builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
               // Close the owning activity as cancelled
               Activity activity = getActivity();
               // The dialog can outlive its activity, so there may be nothing left to finish.
               if (activity != null) {
                  activity.setResult(RESULT_CANCELED);
                  activity.finish();
               }
            }
         });

         // Create the AlertDialog
         return builder.create();
      }
   }

   public WebView webView;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      ActionBar actionBar = getSupportActionBar();
      actionBar.setDisplayUseLogoEnabled(true);
      actionBar.setDisplayShowTitleEnabled(false);
      actionBar.setDisplayShowHomeEnabled(true);
      actionBar.setLogo(R.drawable.icon_nimbl_text);
      setContentView(R.layout.fenmezo_activity);

      this.webView = findViewById(R.id.fenmezo_webview);

      // inject one of our methods into JS which it can use to call us
      webView.addJavascriptInterface(new FormJsBridge(), "formIdentifier");

      webView.setWebViewClient(createWebViewClient());
      WebSettings settings = webView.getSettings();

      // because our PageFinished method relies on JS being enabled
      settings.setJavaScriptEnabled(true);

      // disable the built in password saving on API 18 and below
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
         settings.setSavePassword(false);
      }

      // restore the page instead of loading it again when recreated
      if (savedInstanceState == null) {
         // A fresh start loads the form; after recreation the saved WebView state is restored
         // instead, so loadForm runs once per visit.
         loadForm();
      } else {
         webView.restoreState(savedInstanceState);
      }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      // Inflate the menu; this adds items to the action bar if it is present.
      getMenuInflater().inflate(R.menu.fenmezo_menu, menu);
      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      if (webView != null) {
         // detach the WebView before destroying it
         setContentView(new View(this));
         webView.removeAllViews();
         webView.destroy();
      }
   }

   /** Route menu selections to correct handlers, we only support closing the form activity */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      if (item.getItemId() != R.id.fenmezo_close) {
         return super.onOptionsItemSelected(item);
      }
      setResult(RESULT_CANCELED);
      finish();
      return true;
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // Pairs with restoreState in onCreate.
      webView.saveState(outState);
   }

   /** Display an error message in a dialog to allow the user to return to the activity which
    * triggerred the form. */
   public void showErrorDialog(String message) {
      // show the error dialog only once
      if (errorShown) {
         return;
      }
      // Set before the dialog is built so calls from several callbacks produce only one dialog,
      // even when showing it fails.
      errorShown = true;

      // replace the WebView with an empty view while the error is shown
      runOnUiThread(new Runnable() {
         @Override
         public void run() {
            // Posted to the UI thread because this method is also reached from WebView callbacks.
            setContentView(new View(FormActivity.this));
         }
      });

      FragmentManager fm = FormActivity.this.getSupportFragmentManager();
      String title = FormActivity.this.getString(FormActivity.this.getTitleResId());
      ErrorDialogFragment newFragment = new ErrorDialogFragment();
      Bundle args = new Bundle();
      args.putString("title", title);
      args.putString("message", message);
      newFragment.setArguments(args);

      try {
         // Showing can throw after the activity state is saved; the error is then lost and
         // errorShown stays true.
         newFragment.show(fm, "kodiakerrordialog");
      } catch (IllegalStateException e) {
         // the dialog is dropped if it cannot be shown
      }
   }
}
