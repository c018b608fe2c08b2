/*
 * Runs the main screen against the backend and a local MQTT broker to show that a nearby report
 * reaches the device by push. The test waits for the screen's server object, for the device's
 * subscription and for its first request. It then checks that a stale message and one on another
 * topic cause no request. Finally OtherDevice posts a report at the device's spot, and fixes are
 * fed until the screen shows the alert text. requestsOf counts backend log lines naming this
 * registration id.
 */
package com.dorrovio.porokello.service;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.dorrovio.porokello.R;
import com.dorrovio.porokello.ServiceSettings;
import com.dorrovio.porokello.activity.MainActivity;
import com.dorrovio.porokello.host.Host;
import com.dorrovio.porokello.host.OtherDevice;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Before
    public void setUp() throws Exception {
        Host.freshProcess();
    }

    private static int requestsOf(String registrationId) {
        return Host.backendLogCount("device " + registrationId + " at");
    }

    private static void publish(String topic, long epochSeconds) throws Exception {
        // A new client id on each call keeps the broker from dropping an earlier connection that
        // used the same id.
        MqttClient client = new MqttClient("tcp://127.0.0.1:1883", "pushtest" + System.nanoTime(), new MemoryPersistence());
        client.connect();
        // QoS 1, not retained; the payload is epoch seconds as text.
        client.publish(topic, Long.toString(epochSeconds).getBytes(StandardCharsets.UTF_8), 1, false);
        client.disconnect();
        client.close();
    }

    /** Lets the app's threads and main looper run for a while of real time, the device's clock standing. */
    private static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // The extra second on the timeout lets the deadline pass before waitUntil gives up.
        Host.waitUntil(() -> System.currentTimeMillis() > end, millis + 1000);
    }

    @Test
    public void reportNearbyIsPushedAndRefreshesAtOnce() throws Exception {
        Host.device();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView state = main.findViewById(R.id.noteText);
        Host.waitUntil(() -> {
            try {
                return Host.field(main, "mServer") != null;
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }, 5000);
        String id = PorokelloService.getRegistrationId();
        Host.driveUntil(64.0, 27.0, () -> state.getText().toString().equals(main.getString(R.string.in_idle)));
        // Waits up to 10 s for the broker to see this device's subscription and for exactly one
        // logged request from it.
        Host.waitUntil(() -> Host.brokerSawSubscribe("kl6201NaTx" + id) && requestsOf(id) == 1, 10000);
        // 10200 is version 1.2.0 in the major*10000 + minor*100 + patch form that UtilsTest
        // checks.
        assertEquals(10200, ServiceSettings.getAppVersionAvailable());
        assertEquals(4, ServiceSettings.getMessageVersionAvailable());

        int before = requestsOf(id);
        long now = System.currentTimeMillis() / 1000;
        // One message is 200 s old on the right topic; the other is current, but its topic has an
        // extra character. After 1.5 s of real time, the unchanged count shows that neither led to
        // a request.
        publish("loc/kl6201NaTx" + id, now - 200);
        publish("loc/kl6201NaTx" + id + "x", now);
        settle(1500);
        assertEquals(before, requestsOf(id));

        // The report sits at the device's own position, so the backend pushes on this device's
        // topic and the app asks again.
        OtherDevice.report(64.0, 27.0);
        Host.waitUntil(() -> requestsOf(id) > before, 10000);
        // fixes for 30 s of the device's clock, well within the engine's 2 min wait
        for (int i = 0; i < 20 && !state.getText().toString().equals(main.getString(R.string.in_alert)); i++) {
            // Each round gives a fix with 10 m accuracy, moves the device clock 1.5 s on, and lets
            // real threads run for 200 ms.
            Host.fix(64.0, 27.0, 10f);
            Host.passTime(1500);
            settle(200);
        }
        assertEquals(main.getString(R.string.in_alert), state.getText().toString());
    }
}
