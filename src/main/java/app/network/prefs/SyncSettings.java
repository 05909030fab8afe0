/*
 * Wraps the app's private "reader" SharedPreferences and the Android account used for background
 * sync. enableSync reuses or creates that account and turns on automatic and daily periodic sync
 * for the stub provider authority; the other methods read or write single preference keys, with
 * the grade offset falling back to a font-scale level and clamped to a range from resources.
 */
package app.network.prefs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;

import uk.nimbl.eesforschools.R;

/**
 * Keeps the app settings and the sync account setup in one place.
 */

public class SyncSettings {
    /**
     * Returns false only when no account of the type exists and the account manager refuses to add
     * the new one.
     */
    static public boolean enableSync(Context c) {
        Account a = getSyncAccount(c);
        if (a == null) {
            String name = String.format("%s Background Synchronisation Service",
                    c.getString(R.string.app_name));
            a = new Account(name, c.getString(R.string.sync_account_type));
            AccountManager am = (AccountManager)c.getSystemService(Context.ACCOUNT_SERVICE);
            if (!am.addAccountExplicitly(a, null, null)) {
                a = null;
            }
        }
        boolean ok = false;
        if (a != null) {
            String provider = c.getString(R.string.stub_provider_authority);
            ContentResolver.setSyncAutomatically(a, provider, true);
            // addPeriodicSync takes seconds, so 60 × 60 × 24 = 86400 asks for one sync a day.
            long duration = 60L * 60L * 24L;
            ContentResolver.addPeriodicSync(a, provider, Bundle.EMPTY, duration);
            ok = true;
        }
        return ok;
    }

    static public Account getSyncAccount(Context c) {
        Account ret = null;
        AccountManager am = (AccountManager)c.getSystemService(Context.ACCOUNT_SERVICE);
        String accountType = c.getString(R.string.sync_account_type);
        Account[] accounts = am.getAccountsByType(accountType);
        // With several accounts of the type, the first returned is used; with none, null.
        if (accounts.length > 0) {
            ret = accounts[0];
        }
        return ret;
    }

    static public SharedPreferences getPreferences(Context c) {
        SharedPreferences p = c.getSharedPreferences("reader", Context.MODE_PRIVATE);
        return p;
    }

    static public void setAppVersion(Context c, int version) {
        SharedPreferences p = getPreferences(c);
        SharedPreferences.Editor e = p.edit();
        e.putInt("app-version",version);
        e.apply();
    }

    static public void setNeedsSoftResetCleanup(Context c, boolean needs) {
        SharedPreferences p = getPreferences(c);
        SharedPreferences.Editor e = p.edit();
        e.putBoolean("needs-soft-reset-cleanup", needs);
        e.apply();
    }

    static public String getMobapiEndpoint(Context c) {
        String def = c.getString(R.string.mobapi_base_url);
        SharedPreferences p = getPreferences(c);
        return p.getString("mobapi-endpoint", def);
    }

    static public void setMobapiEndpoint(Context c, String endpoint) {
        SharedPreferences p = getPreferences(c);
        SharedPreferences.Editor e = p.edit();
        e.putString("mobapi-endpoint", endpoint);
        e.apply();
    }

    static public String getAuthToken(Context c) {
        SharedPreferences p = getPreferences(c);
        if (p == null) {
            return null;
        }
        String result;
        try {
            // A value of another type under this key throws ClassCastException, which is treated
            // as no token.
            result = p.getString("auth-token", null);
        } catch (ClassCastException e) {
            result = null;
        }
        return result;
    }

    /**
     * Writes the current time to the part-sync key on every call, and to the full-sync key only
     * when partials is true.
     */
    static public void setTrackingSyncTime(Context c, boolean partials) {
        long now = System.currentTimeMillis();
        SharedPreferences p = getPreferences(c);
        SharedPreferences.Editor e = p.edit();
        e.putLong("tracking-part-sync", now);
        if (partials) {
            e.putLong("tracking-full-sync", now);
        }
        e.apply();
    }

    static public int getGradeOffset(Context c) {
        return clampGradeOffset(getPreferences(c),c);
    }

    /**
     * Example: if the semi-range resource were 3, a stored 5 becomes 3 and a stored -4 becomes -3;
     * with nothing stored, the font scale level is used and clamped the same way.
     */
    static public int clampGradeOffset(SharedPreferences p, Context c) {
        int result;
        try {
            int gradeSemi = c.getResources().getInteger(R.integer.pager_grade_semi_range);
            result = p.getInt("grade-offset", getFontScaleLevel(c));
            if (result < gradeSemi * -1) {
                result = gradeSemi * -1;
            } else if (result > gradeSemi) {
                result = gradeSemi;
            }
        } catch (ClassCastException e) {
            // A non-integer under the key falls back to the font scale level without clamping.
            result = getFontScaleLevel(c);
        }
        return result;
    }

    /**
     * Maps the system font scale to a level from -2 to 2; for example 0.95 gives -1, 1.0 gives 0
     * and 1.15 gives 1.
     */
    static public int getFontScaleLevel(Context c) {
        Configuration cfg = c.getResources().getConfiguration();
        double v = cfg.fontScale;
        int l = 0;
        if (v < 0.9) {
            l = -2;
        } else if (v < 0.99) {
            l = -1;
        } else if (v > 1.4) {
            l = 2;
        } else if (v > 1.1f) {
            l = 1;
        }
        return l;
    }
}
