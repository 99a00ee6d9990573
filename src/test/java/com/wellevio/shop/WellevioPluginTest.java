package com.wellevio.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;

public class WellevioPluginTest extends ShopTest {

    private MainActivity activity;

    @Before public void launch() {
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        activity = Start.launch(new Intent(app, MainActivity.class)).get();
    }

    private String call(String method, String options) {
        return Start.call(activity, "Wellevio", method, options);
    }

    private boolean keptOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test public void infoTellsVersionAlertsConnectionAndWaiting() {
        assertTrue(call("info", "{}").contains(
                "\"data\":{\"version\":\"1.0.0\",\"versionCode\":1,\"alerts\":true,\"connected\":false,\"waiting\":0}"));
        prefs.setPairing("token", "Demo Bistro");
        prefs.setAlertsOn(false);
        OrderService.waiting = 2;
        try {
            assertTrue(call("info", "{}").contains("\"alerts\":false,\"connected\":true,\"waiting\":2}"));
        } finally {
            OrderService.waiting = 0;
        }
    }

    @Test public void openSettingsOpensTheSettingsScreen() {
        assertTrue(call("openSettings", "{}").contains("\"success\":true"));
        assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void keepAwakeSetsAndClearsTheFlagUnlessTheSettingVetoes() {
        call("keepAwake", "{}");
        assertTrue(keptOn());
        call("keepAwake", "{\"on\":false}");
        assertFalse(keptOn());
        prefs.setKeepAwake(false);
        call("keepAwake", "{\"on\":true}");
        assertFalse(keptOn());
    }

    @Test public void connectPairsWithAnIssuedCodeOnceAndRejectsOthers() throws Exception {
        serve("restaurant", "Demo Bistro");
        String code = server.issueCode();
        shadowOf(app).clearStartedServices();
        assertTrue(call("connect", "{\"code\":\" " + code + "\"}").contains("\"data\":{\"restaurant\":\"Demo Bistro\"}"));
        assertEquals("Demo Bistro", server.tokens.get(prefs.token()));
        assertEquals("Demo Bistro", prefs.restaurant());
        assertNotNull(shadowOf(app).getNextStartedService());

        for (String wrong : new String[]{code, ""}) {
            assertTrue(call("connect", "{\"code\":\"" + wrong + "\"}").contains("\"success\":false,\"error\":{\"message\":\"code\""));
        }
    }
}
