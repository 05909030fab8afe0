package app.network.prefs;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.content.Context;
import android.os.Bundle;

/**
 * Implement AbstractAccountAuthenticator and stub out all
 * of its methods
 */

public class StubAccountAuthenticator extends AbstractAccountAuthenticator {
    public StubAccountAuthenticator(Context context) {
        super(context);
    }
    // Editing properties is not supported
    public Bundle editProperties(AccountAuthenticatorResponse r, String s) {
        // Throws rather than returning null, so any caller of this method fails immediately.
        throw new UnsupportedOperationException();
    }
    // Don't add additional accounts
    public Bundle addAccount(AccountAuthenticatorResponse r, String s, String s2, String[] strings, Bundle bundle) {
        // Returns null rather than throwing, so an add request ends quietly without a result
        // Bundle and without creating an account.
        return null;
    }
    // Ignore attempts to confirm credentials
    public Bundle confirmCredentials(AccountAuthenticatorResponse r, Account account, Bundle bundle) {
        // Same as addAccount: a null result, never an exception.
        return null;
    }
    // Getting an authentication token is not supported
    public Bundle getAuthToken(AccountAuthenticatorResponse r, Account account, String s, Bundle bundle) {
        // Only addAccount and confirmCredentials avoid throwing; every other operation fails with
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }
    // Getting a label for the auth token is not supported
    public String getAuthTokenLabel(String s) {
        throw new UnsupportedOperationException();
    }
    // Updating user credentials is not supported
    public Bundle updateCredentials(AccountAuthenticatorResponse r, Account account, String s, Bundle bundle) {
        throw new UnsupportedOperationException();
    }
    // Checking features for the account is not supported
    public Bundle hasFeatures(AccountAuthenticatorResponse r, Account account, String[] strings) {
        throw new UnsupportedOperationException();
    }
}
