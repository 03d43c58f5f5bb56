package com.nordavex.activities;

import com.nordavex.App;
import com.nordavex.R;
import com.nordavex.fragment.HomeFragment;
import com.nordavex.fragment.ServerScreens;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SplashTest extends ServerScreens {

    @Test
    public void withNoDeviceFoundTheAppProceedsAnywayToTheHomeScreen() {
        SplashActivity splash = host.start(SplashActivity.class);
        tap(splash.findViewById(R.id.tvSkip));
        host.advance(5500);

        main = (MainActivity) host.top();
        assertTrue(splash.isDestroyed());
        assertTrue(App.getInstance().proceedAnyWay);
        assertFalse(main.getIntent().hasExtra(MainActivity.EXTRAS_DEVICE_ADDRESS));
        assertTrue(main.getFragment() instanceof HomeFragment);
        assertEquals(App.SCREEN.HOME, App.screen);
        assertEquals("0 %", text(R.id.ivIntencity));
    }
}
