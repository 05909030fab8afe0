/*
 * Builds HTTP requests to the mobile API endpoint read from SyncSettings and reads their
 * responses. openConnection forms a URL as endpoint + function + "/" + each component + "/", while
 * openPostConnection writes URL-encoded pairs as a fixed-length body. Both set a closing
 * Connection header, a User-Agent describing the app and device, and the interface language
 * header. post wraps openPostConnection, turns URL and certificate failures into localized
 * messages, reads the reply into an HttpResponse and disconnects.
 */
package app.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Pair;

import app.network.prefs.SyncSettings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

import uk.co.dalnotra.reader.core.BearApplication;
import uk.nimbl.eesforschools.R;

public class NetworkClient {
  static {
    // Set once at class load, before any connection here is opened, so connections are not kept
    // alive for reuse.
    System.setProperty("http.keepAlive", "false");
  }
  /**
   * Creates a HttpUrlConnection connection.
   */
  public static HttpURLConnection openConnection(String function, String... components) throws IOException {
    final Context c = BearApplication.instance;
    StringBuilder request = new StringBuilder();
    // The endpoint is joined with no separator and components are not encoded: endpoint E,
    // function books and components A and 7 give E + books/A/7/.
    request.append(SyncSettings.getMobapiEndpoint(c))
        .append(function).append("/");
    for (String component : components)
      request.append(component).append("/");

    // Only creates the connection object; no network traffic happens until the caller connects or
    // reads.
    HttpURLConnection connection = (HttpURLConnection) new URL(request.toString())
        .openConnection();
    connection.setRequestProperty("Connection", "close");
    connection.setRequestProperty("User-Agent", userAgent(c));
    connection.setRequestProperty("X-Bear-Interface-Language",
        c.getString(R.string.interface_language_code));
    return connection;
  }

  /**
   * Host of the configured endpoint, used in certificate error messages; throws
   * MalformedURLException if the setting is not a URL.
   */
  public static String getHost() throws MalformedURLException {
    URL url = new URL(SyncSettings.getMobapiEndpoint(BearApplication.instance));
    return url.getHost();
  }

  /**
   * Creates an HttpURLConnection connection to a specific URL.  This is a
   * connection intended to be used to perform a POST request; the encoded
   * parameters are written as the body.
   */
  public static HttpURLConnection openPostConnection(String function, List<Pair<String, String>> dataPairs) throws IOException {
    final Context c = BearApplication.instance;
    URL url = new URL(SyncSettings.getMobapiEndpoint(c) + function
        + "/");
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    try {
      connection.setRequestProperty("Connection", "close");
      connection.setRequestProperty("User-Agent", userAgent(c));
      connection.setRequestProperty("X-Bear-Interface-Language",
          c.getString(R.string.interface_language_code));
      // Turning on output makes HttpURLConnection send the request as POST when no method is set.
      connection.setDoOutput(true);
      String paramsStr = encodeParams(dataPairs);
      // The char count equals the byte count because encodeParams output is ASCII only, since
      // URLEncoder percent-encodes everything else.
      connection.setFixedLengthStreamingMode(paramsStr.length());

      // The connection is made here, so connect and TLS handshake errors surface at this call and
      // reach the catch below.
      OutputStream out = connection.getOutputStream();
      BufferedWriter writer = new BufferedWriter(
          new OutputStreamWriter(out, "ascii"));
      writer.write(paramsStr);
      writer.flush();
      writer.close();
      out.close();
      return connection;
    } catch (IOException e) {
      connection.disconnect();
      throw e;
    }
  }

  /**
   * Performs a POST request and reads the response, turning URL and
   * certificate problems into readable errors.
   */
  public static HttpResponse post(String function, List<Pair<String, String>> dataPairs) throws IOException {
    HttpURLConnection connection;
    try {
      connection = openPostConnection(function, dataPairs);
    } catch (MalformedURLException e) {
      String error = String.format(BearApplication.instance.getString(R.string.error_invalid_mobapi_setting_fmt),
          SyncSettings.getMobapiEndpoint(BearApplication.instance));
      throw new IOException(error, e);
    } catch (SSLHandshakeException e) {
      // An unknown root certificate is recognised only by this message text; any other wording
      // falls through to the cause checks below.
      if (e.getMessage() != null
          && e.getMessage().contains("Trust anchor for certification path not found")) {
        String error = String.format(BearApplication.instance.getString(R.string.error_invalid_certificate_fmt),
            getHost());
        throw new IOException(error, e);
      }

      // Walks the cause chain because the certificate exception may be nested several causes deep
      // inside the handshake exception.
      Throwable notYetValid = e;
      while (notYetValid != null && !(notYetValid instanceof CertificateNotYetValidException))
        notYetValid = notYetValid.getCause();
      if (notYetValid != null) {
        String error = String.format(BearApplication.instance.getString(R.string.error_certificate_future_start_fmt),
            getHost());
        throw new IOException(error, e);
      }

      Throwable expired = e;
      while (expired != null && !(expired instanceof CertificateExpiredException))
        expired = expired.getCause();
      if (expired != null) {
        String error = String.format(BearApplication.instance.getString(R.string.error_certificate_expired_fmt),
            getHost());
        throw new IOException(error, e);
      }
      // Any other handshake failure is rethrown unchanged, and other IOExceptions pass these
      // catches and reach the caller as thrown.
      throw e;
    }
    try {
      // HttpResponse reads the whole body in its constructor, so disconnecting afterwards loses
      // nothing; finally also disconnects when it throws for an error status.
      return new HttpResponse(connection);
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Form-encodes pairs in list order: [(q, a b), (n, 1)] gives q=a+b&n=1, and an empty list gives
   * an empty string.
   */
  public static String encodeParams(List<Pair<String, String>> dataPairs) throws UnsupportedEncodingException {
    StringBuilder result = new StringBuilder();
    boolean first = true;
    for (Pair<String, String> dp : dataPairs) {
      if (first) {
        first = false;
      } else {
        result.append("&");
      }
      result.append(URLEncoder.encode(dp.first,
          "utf-8"));
      result.append("=");
      result.append(URLEncoder.encode(dp.second,
          "utf-8"));
    }
    return result.toString();
  }


  // package/version (vc: code) HttpURLConnection Android/release (codename: ...; inc: ...; sdk:...)
  public static String userAgent(Context ctxt) {
    StringBuilder sb = new StringBuilder();
    sb.append(ctxt.getPackageName()).append("/");
    try {
      PackageInfo pInfo = ctxt.getPackageManager().getPackageInfo(ctxt.getPackageName(), 0);
      sb.append(pInfo.versionName);
      sb.append(" (vc: ").append(pInfo.versionCode).append(")");
    } catch (PackageManager.NameNotFoundException e) {
      sb.append("UNAVAILABLE");
    }
    sb.append(" HttpURLConnection ");
    sb.append("Android/").append(Build.VERSION.RELEASE);
    sb.append(" (codename: ");
    sb.append(Build.VERSION.CODENAME);
    sb.append("; inc: ");
    sb.append(Build.VERSION.INCREMENTAL);
    sb.append("; sdk:");
    sb.append(Build.VERSION.SDK_INT);
    sb.append(")");

    return sb.toString();
  }


  /**
   * Holds a finished response: status code and message, content type, and the body read fully as
   * text.
   */
  public static class HttpResponse {
    public int statusCode;
    public String message;
    public String contentType;
    public String firstLine;
    public String body;

    public HttpResponse(HttpURLConnection connection) throws IOException {
      try {
        // An EOFException with no message is taken to mean the server closed the connection before
        // replying and is rewrapped with readable text; one that has a message is rethrown as is.
        this.statusCode = connection.getResponseCode();
      } catch (EOFException e) {
        if (e.getMessage() == null) {
          throw new IOException("The remote server disconnected", e);
        } else {
          throw e;
        }
      }
      this.message = connection.getResponseMessage();
      this.contentType = connection.getContentType();

      // 4xx and 5xx codes throw before the body is read, so the error stream is never consumed;
      // 404 with message Not Found gives "The server responded with error code 404 Not Found".
      if (statusCode >= 400 && statusCode < 600) {
        throw new IOException(new StringBuilder("The server responded with error code ").append(
            statusCode).append(" ").append(message).toString());
      }

      // The body is decoded with the platform default charset.
      BufferedReader reader = new BufferedReader(
          new InputStreamReader(connection.getInputStream()));
      String line;
      StringBuilder sb = new StringBuilder();
      while ((line = reader.readLine()) != null) {
        // firstLine keeps the first line alone, while body rejoins all lines with the system
        // separator and no trailing one. Lines a and b give firstLine a and body a, separator, b;
        // an empty response leaves firstLine null and body empty.
        if (null == this.firstLine) {
          this.firstLine = line;
        } else {
          sb.append(System.getProperty("line.separator"));
        }
        sb.append(line);
      }
      reader.close();
      this.body = sb.toString();
    }
  }

}
