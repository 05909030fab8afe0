/*
 * Serves the account framework's binding: onCreate builds a StubAccountAuthenticator with this
 * service as context, and onBind returns its binder, so onCreate must run first.
 */
package uk.co.dalnotra.reader.mobapi.background;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.network.prefs.StubAccountAuthenticator;

public class AuthenticatorService extends Service {

    public StubAccountAuthenticator authenticator;

    @Override
    public void onCreate() {
        authenticator = new StubAccountAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
