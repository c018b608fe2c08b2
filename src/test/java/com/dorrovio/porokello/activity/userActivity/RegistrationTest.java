/*
 * Robolectric checks that sending a filled registration form stores an unconfirmed account with
 * the typed email and phone. It also checks that the backend mails a confirmation code and that a
 * dialog is shown.
 */
package com.dorrovio.porokello.activity.userActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.widget.EditText;

import com.dorrovio.porokello.R;
import com.dorrovio.porokello.host.Host;
import com.dorrovio.porokello.user.UserData;
import com.dorrovio.porokello.user.UserItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /**
     * Only freshProcess runs here; device() is not called, so no permissions are granted and no
     * services are made bindable.
     */
    @Before
    public void setUp() throws Exception {
        Host.freshProcess();
    }

    @Test
    public void sendStoresUnconfirmedAccountAndMailsCode() throws Exception {
        String email = Host.newEmail();
        RegistrationActivity form = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        ((EditText) form.findViewById(R.id.editEmail)).setText(email);
        ((EditText) form.findViewById(R.id.editPhone)).setText("0401234567");
        ((EditText) form.findViewById(R.id.editPassword)).setText("Poro2026!");
        ((EditText) form.findViewById(R.id.editPasswordAgain)).setText("Poro2026!");
        form.findViewById(R.id.sendButton).performClick();

        // UserData is built on the activity as its context; the tests expect getUserItem to return
        // null until the account is stored.
        UserData userData = new UserData(form);
        // Storing happens after the backend replies, so the test polls for up to 10 s.
        Host.waitUntil(() -> userData.getUserItem() != null, 10000);
        UserItem user = userData.getUserItem();
        assertEquals(email, user.m_email);
        assertEquals("0401234567", user.m_phone);
        assertFalse(user.m_confirmed);
        // A non-null code means the backend's mailbox has a line for this address.
        assertNotNull(Host.mailedCode(email));
        assertNotNull(ShadowDialog.getLatestDialog());
    }
}
