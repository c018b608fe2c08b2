/*
 * Tests small helpers: version strings to integers, lenient number parsing, string equality that
 * treats null as empty, SHA-256 hex output, and the input validator. Each kind of rejection is
 * expected to show a dialog with its message.
 */
package com.dorrovio.porokello.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorrovio.porokello.R;
import com.dorrovio.porokello.activity.StartupActivity;
import com.dorrovio.porokello.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Before
    public void setUp() throws Exception {
        Host.freshProcess();
    }

    @Test
    public void versionNeedsThreeNumericParts() {
        // Three parts map to major*10000 + minor*100 + patch, so 1.2.3 gives 10203; two or four
        // parts give 0.
        assertEquals(10203, Utils.versionStringToInt("1.2.3"));
        assertEquals(0, Utils.versionStringToInt("1.2"));
        assertEquals(0, Utils.versionStringToInt("1.2.3.4"));
        // 10100 is the app's own version, 1.1.0 in this form.
        assertEquals(10100, Utils.getAppVersionInt());
    }

    @Test
    public void convertersGiveZeroOnBadInput() {
        // Spaces and the newline between the digits are dropped, so this reads as 12.
        assertEquals(12, Utils.toInt(" 1\n2 "));
        assertEquals(0, Utils.toInt("x"));
        assertEquals(0, Utils.toInt(null));
        // A decimal is not a valid long and gives 0, not 12.
        assertEquals(0L, Utils.toLong("12.5"));
        assertEquals(0.0, Utils.toDouble("abc"), 0.0);
    }

    @Test
    public void equalTreatsNullAndEmptyAlike() {
        // null equals the empty string, but a non-empty string does not equal null.
        assertTrue(Utils.equal(null, ""));
        assertTrue(Utils.equal("a", "a"));
        assertFalse(Utils.equal("a", null));
        assertFalse(Utils.equal("a", "b"));
    }

    @Test
    public void sha256IsLowercaseHex() {
        // The digest is in lowercase; the 32-byte hash always gives 64 hex characters.
        assertEquals("e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855", Utils.sha256(""));
        assertEquals(64, Utils.sha256("0").length());
    }

    @Test
    public void validatorRulesShowTheirDialogs() {
        StartupActivity screen = Robolectric.buildActivity(StartupActivity.class).setup().get();
        InputValidator validator = new InputValidator(screen);
        // 10 and 14 digits pass, and a leading plus fails.
        assertTrue(validator.validatePhone("0401234567"));
        assertTrue(validator.validatePhone("04012345678901"));
        assertFalse(validator.validatePhone("+358401234567"));
        // A seven-digit code passes and a six-digit one fails.
        assertTrue(validator.validateCode("1234567"));
        assertFalse(validator.validateCode("123456"));
        assertTrue(validator.validateEmail("driver@example.fi"));
        assertFalse(validator.validateEmail("driver@"));
        // With '!' the password passes, the same with '_' fails, and a 16-character one with '!'
        // fails.
        assertTrue(validator.validatePassword("Abcdef1!"));
        assertFalse(validator.validatePassword("Abcdef1_"));
        assertFalse(validator.validatePassword("Abcdefgh1!xyz123"));
        assertTrue(validator.validateRepeatPassword("Abcdef1!", "Abcdef1!"));
        assertFalse(validator.validateRepeatPassword("Abcdef1!", "Abcdef1?"));
        // Host.dialogText collects the dialogs shown so far, so each rejected check above must
        // have left its message there.
        String dialogs = Host.dialogText();
        for (int message : new int[] {R.string.phone_number_not_valid, R.string.code_not_valid, R.string.email_not_valid,
                R.string.password_not_valid, R.string.password_doesnt_match}) {
            assertTrue(dialogs.contains(screen.getString(message)));
        }
    }
}
