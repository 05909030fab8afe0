/*
 * On each resume, starts the license check whenever no sync auth token is stored for this context.
 */
package app.book;

import app.content.AppLocator;
import app.network.prefs.SyncSettings;

public abstract class LicenseCheckActivity extends BaseActivity {

    @Override
    public void onResume() {
        super.onResume();
        if (SyncSettings.getAuthToken(this) == null) {
            AppLocator.startLicenseCheck(this);
        }
    }

}
