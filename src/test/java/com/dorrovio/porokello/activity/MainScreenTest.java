package com.dorrovio.porokello.activity;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.dorrovio.porokello.R;
import com.dorrovio.porokello.host.Host;
import com.dorrovio.porokello.host.OtherDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void setUp() throws Exception {
        Host.freshProcess();
    }

    private static String state(MainActivity main) {
        return ((TextView) main.findViewById(R.id.noteText)).getText().toString();
    }

    @Test
    public void reportNearbyGivesAlert() throws Exception {
        Host.device();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.waitUntil(() -> main.mServer != null, 5000);
        assertEquals(main.getString(R.string.in_locating), state(main));
        Host.driveUntil(66.0, 25.0, () -> state(main).equals(main.getString(R.string.in_idle)));
        OtherDevice.report(66.0, 25.0);
        main.mServer.pushReceived();
        Host.driveUntil(66.0, 25.0, () -> state(main).equals(main.getString(R.string.in_alert)));
    }
}
