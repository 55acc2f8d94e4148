package com.dorvavo.magclonerreader.account;

import android.content.Context;
import android.preference.PreferenceManager;

import com.dorvavo.magclonerreader.datamodel.v5.GetLogin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeviceDetailsTest {

    @Test
    public void aSavedLoginSignsTheUserInForTheStoreClientsAndTurnsLoginOff() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(DeviceDetails.isAnonymous(context));
        assertTrue(DeviceDetails.isLoginEnabled(context));
        assertEquals("", DeviceDetails.getInstance(context).getUserId());

        GetLogin login = new GetLogin();
        login.success = true;
        login.value = new GetLogin.GetLoginValue();
        login.value.UserGuid = "guid-1";
        login.value.UserToken = "token-1";
        DeviceDetails.saveLogin(context, login);

        assertTrue(DeviceDetails.isSignedIn(context));
        assertTrue(DeviceDetails.getDetails(context).isLoggedIn(context));
        assertFalse(DeviceDetails.isLoginEnabled(context));
        assertEquals("guid-1", DeviceDetails.getInstance(context).getUserId());
        // the store clients send the token kept under "user_token"
        assertEquals("token-1", PreferenceManager.getDefaultSharedPreferences(context).getString("user_token", null));
    }
}
