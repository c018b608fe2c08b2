/*
 * Checks where the two launch screens lead. Both finish themselves and open MainActivity once
 * disclaimer version 1 is accepted, and StartupActivity otherwise. AdActivity does so only after
 * four seconds, SplashActivity at once.
 */
package com.dorrovio.porokello.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dorrovio.porokello.ServiceSettings;
import com.dorrovio.porokello.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() throws Exception {
        Host.freshProcess();
    }

    /**
     * For AdActivity the clock first moves 3900 ms with nothing started, then another 100 ms. This
     * pins the move to the next screen at 4000 ms and not earlier. No time passes for
     * SplashActivity.
     */
    private static String startedAfterFourSeconds(Class<? extends Activity> launcher) {
        Activity activity = Robolectric.buildActivity(launcher).setup().get();
        if (launcher == AdActivity.class) {
            Host.passTime(3900);
            assertNull(shadowOf(activity).peekNextStartedActivity());
            Host.passTime(100);
        }
        // Each launcher must already be finishing once it has started the next screen.
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    @Test
    public void freshInstallOpensStartupAfterFourSeconds() {
        assertEquals(StartupActivity.class.getName(), startedAfterFourSeconds(AdActivity.class));
    }

    @Test
    public void acceptedDisclaimerOpensMain() {
        ServiceSettings.setDisclaimerVersionAccepted(1);
        assertEquals(MainActivity.class.getName(), startedAfterFourSeconds(AdActivity.class));
    }

    @Test
    public void splashRoutesAtOnce() {
        assertEquals(StartupActivity.class.getName(), startedAfterFourSeconds(SplashActivity.class));
        // A second splash screen is opened after acceptance, which shows the route is chosen anew
        // on each launch.
        ServiceSettings.setDisclaimerVersionAccepted(1);
        assertEquals(MainActivity.class.getName(), startedAfterFourSeconds(SplashActivity.class));
    }
}
