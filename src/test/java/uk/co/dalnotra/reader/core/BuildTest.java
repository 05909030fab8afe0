package uk.co.dalnotra.reader.core;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.co.dalnotra.reader.mobapi.background.AuthenticatorService;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {

    @Test
    public void applicationStartsAndAuthenticatorBinds() {
        assertSame(RuntimeEnvironment.getApplication(), BearApplication.instance);
        AuthenticatorService service = Robolectric.setupService(AuthenticatorService.class);
        assertNotNull(service.onBind(new Intent("android.accounts.AccountAuthenticator")));
    }
}
