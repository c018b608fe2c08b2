/*
 * Tests the app's JSON and XML readers, the XML writer, notification validity and the settings
 * store, each starting from Host.freshProcess. notification builds one JSON entry with the given
 * id and area object, so the cases vary only the area. The JSON cases show that only the first
 * line of a body is read, that an entry with an empty area is skipped, and that a broken entry
 * ends parsing while earlier alerts are kept.
 */
package com.dorrovio.porokello.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.util.Base64;

import com.dorrovio.porokello.ServiceSettings;
import com.dorrovio.porokello.host.Host;
import com.dorrovio.porokello.service.alertEngine.Alert;
import com.dorrovio.porokello.service.alertEngine.AlertCircle;
import com.dorrovio.porokello.service.alertEngine.AlertPolygon;
import com.dorrovio.porokello.service.json.JsonParser;
import com.dorrovio.porokello.service.request.NotificationData;
import com.dorrovio.porokello.service.request.RegistrationRespData;
import com.dorrovio.porokello.service.request.SightingData;
import com.dorrovio.porokello.service.xml.XmlParser;
import com.dorrovio.porokello.service.xml.XmlWriter;
import com.dorrovio.porokello.user.UserRegistrationCheck;
import com.dorrovio.porokello.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

    @Before
    public void setUp() throws Exception {
        Host.freshProcess();
    }

    private static ByteArrayInputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String notification(int id, String area) {
        return "{\"notification\":{\"type\":1,\"animal_type\":1,\"content\":{\"id\":" + id
                + "},\"valid\":{\"from\":1,\"to\":2},\"area\":" + area + "}}";
    }

    @Test
    public void jsonGivesCirclesAndPolyshapesFromTheFirstLine() {
        // The polyshape is the Base64 text of a one-square shapefile; NO_WRAP keeps it free of
        // line breaks, so the JSON stays on the first line.
        String square = Base64.encodeToString(ESRIDecoderTest.shapefile(9994, 1000, 5,
                new double[][] {{26.5, 67.4}, {26.6, 67.4}, {26.6, 67.45}, {26.5, 67.45}}), Base64.NO_WRAP);
        String body = "{\"notifications\":[" + notification(7, "{\"circle\":{\"lat\":66.0,\"lon\":25.0,\"radius\":2000}}")
                + "," + notification(8, "{\"polyshape\":\"" + square + "\"}")
                + "," + notification(9, "{}") + "]}\n{\"notifications\":[" + notification(10, "{\"circle\":{}}") + "]}";
        List<Alert> alerts = new JsonParser().parseNotifications(stream(body));
        assertEquals(2, alerts.size());
        assertTrue(alerts.get(0) instanceof AlertCircle);
        assertEquals(7, alerts.get(0).getAlertId());
        assertTrue(alerts.get(1) instanceof AlertPolygon);
    }

    @Test
    public void jsonKeepsWhatCameBeforeABrokenEntry() {
        String body = "{\"notifications\":[" + notification(7, "{\"circle\":{\"lat\":66.0,\"lon\":25.0,\"radius\":2000}}")
                + "," + notification(8, "{\"circle\":{\"lat\":66.0}}")
                + "," + notification(9, "{\"circle\":{\"lat\":66.0,\"lon\":25.0,\"radius\":2000}}") + "]}";
        List<Alert> alerts = new JsonParser().parseNotifications(stream(body));
        assertEquals(1, alerts.size());
        assertEquals(7, alerts.get(0).getAlertId());
    }

    @Test
    public void xmlWritesSightingsAndReadsAnswers() {
        SightingData sighting = new SightingData();
        sighting.setUnixTime("1765872000");
        sighting.setLatitude(65.1234567);
        sighting.setLongitude(25.5);
        sighting.setSightingDurationFlag(2);
        XmlWriter writer = new XmlWriter();
        // The same sighting twice checks that notices follow one another inside one
        // reindeer_notices root.
        writer.makeSightingData(Arrays.asList(sighting, sighting));
        String xml = writer.getXmlData();
        // Coordinates get six decimals: 65.1234567 rounds to 65.123457 and 25.5 is padded to
        // 25.500000.
        assertTrue(xml.contains("<reindeer_notices><notice><unix_time>1765872000</unix_time><duration_flag>2</duration_flag>"
                + "<location lat=\"65.123457\" lon=\"25.500000\"/></notice><notice>"));

        assertEquals(Arrays.asList("Email has already been taken"),
                new XmlParser(stream("<errors><error>Email has already been taken</error></errors>")).parseReasons());
        // Text that is not XML gives an empty list rather than an exception.
        assertTrue(new XmlParser(stream("not xml")).parseReasons().isEmpty());
        RegistrationRespData answer = new XmlParser(stream(
                "<setting><android-version>1.2.0</android-version><message-version>4</message-version></setting>"))
                .parseRegistrationResponse();
        assertEquals("1.2.0", answer.getAndroidVersion());
        assertEquals(4, answer.getMessageVersion());
        // A missing message-version reads as 0, and a body without a setting root gives null.
        assertEquals(0, new XmlParser(stream("<setting><android-version>1.2.0</android-version></setting>"))
                .parseRegistrationResponse().getMessageVersion());
        assertNull(new XmlParser(stream("<user><user-group>3</user-group></user>")).parseRegistrationResponse());
        // A circle without a radius attribute still parses, with radius 0.
        List<NotificationData> noRadius = new XmlParser(stream("<notification><valid begin=\"1\" end=\"2000000000\"/>"
                + "<area><circle lat=\"66.0\" lon=\"25.0\"/></area></notification>")).parseNotifications();
        assertEquals(66.0, noRadius.get(0).getLatitude(), 0.0);
        assertEquals(0, noRadius.get(0).getRadius());
        // parseSignIn returns the user-group number, or 0 when that element is absent.
        assertEquals(3, new XmlParser(stream("<user><user-group>3</user-group></user>")).parseSignIn());
        assertEquals(0, new XmlParser(stream("<user><email>a</email></user>")).parseSignIn());
    }

    @Test
    public void notificationIsValidOnlyUnexpiredAndWithinRadius() {
        NotificationData data = new NotificationData();
        data.setLatitude(66.0);
        data.setLongitude(25.0);
        data.setRadius(1000);
        // Expiry is an epoch-seconds string; 60 s ahead counts as valid, and one second in the
        // past does not.
        data.setExpires(Long.toString(Utils.getUtcSeconds() + 60));
        // At lat 66, 0.005° north is about 556 m, inside the 1000 m radius; 0.02° is about 2.2 km,
        // outside it.
        Location near = new Location("");
        near.setLatitude(66.005);
        near.setLongitude(25.0);
        Location far = new Location("");
        far.setLatitude(66.02);
        far.setLongitude(25.0);
        assertTrue(data.isAlertValid(near));
        assertFalse(data.isAlertValid(far));
        data.setExpires(Long.toString(Utils.getUtcSeconds() - 1));
        assertFalse(data.isAlertValid(near));
    }

    @Test
    public void settingsMapRegistrationCheckAndKeepTheirDefaults() {
        // Every enum value must come back unchanged from a set followed by a get.
        for (UserRegistrationCheck check : UserRegistrationCheck.values()) {
            ServiceSettings.setUserRegistrationCheck(check);
            assertEquals(check, ServiceSettings.getUserRegistrationCheck());
        }
        // These are the values read before any setter for them runs in this process.
        assertEquals(1, ServiceSettings.getReindeerBell());
        assertTrue(ServiceSettings.getKeepAppForeground());
        assertEquals(0, ServiceSettings.getDisclaimerVersionAccepted());
        assertEquals(10000, ServiceSettings.getAppVersionAvailable());
        assertEquals(2, ServiceSettings.getReadingInterval());
        // Setting 45 reads back as 30, the value this test requires.
        ServiceSettings.setRetryReadingInterval(45);
        assertEquals(30, ServiceSettings.getRetryReadingInterval());
    }
}
