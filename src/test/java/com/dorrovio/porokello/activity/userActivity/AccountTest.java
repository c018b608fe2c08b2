/*
 * Drives the account screens through Robolectric against the backend and the platform
 * AccountManager, checking what each screen stores, shows and opens. setUp resets the static
 * settings and prepares the device before every test. Small helpers open a screen, type into
 * fields, click a button and read which activity it started. Network replies arrive on other
 * threads, so most checks poll with waitForDialog or Host.waitUntil rather than asserting right
 * after a click. Backend calls are counted by searching the backend's log for a text before and
 * after an action.
 */
package com.dorrovio.porokello.activity.userActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import com.dorrovio.porokello.R;
import com.dorrovio.porokello.ServiceSettings;
import com.dorrovio.porokello.host.Host;
import com.dorrovio.porokello.host.OtherDevice;
import com.dorrovio.porokello.user.UserData;
import com.dorrovio.porokello.user.UserItem;
import com.dorrovio.porokello.user.UserRegistrationCheck;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;

/**
 * Robolectric gives each test a new application, but static fields survive, which is why setUp
 * resets them.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Robolectric expects this password to be accepted by the registration form, while "poro2026"
     * is refused with password_not_valid.
     */
    private static final String PASSWORD = "Poro2026!";
    private static final String NEW_PASSWORD = "Uusi2026?";

    /**
     * freshProcess runs before device(), so the MQTT URL that device() writes lands in freshly
     * loaded preferences and is not cleared afterwards.
     */
    @Before
    public void setUp() throws Exception {
        Host.freshProcess();
        Host.device();
    }

    /**
     * setup() takes the activity through create, start and resume, so its views exist and its
     * listeners are attached.
     */
    private static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen).setup().get();
    }

    /**
     * The id must belong to an EditText; any other view type makes the cast throw
     * ClassCastException.
     */
    private static void type(Activity screen, int fieldId, String text) {
        ((EditText) screen.findViewById(fieldId)).setText(text);
    }

    /**
     * getNextStartedActivity takes the intent off Robolectric's queue, so each call reads the
     * intent from its own click. It returns null if the click started nothing, and then
     * getComponent throws.
     */
    private static String opened(Activity screen, int buttonId) {
        screen.findViewById(buttonId).performClick();
        return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * dialogText joins every dialog shown so far in this test, so a match can come from an earlier
     * dialog that had the same text. The wait fails after 10 s.
     */
    private static void waitForDialog(String text) {
        Host.waitUntil(() -> Host.dialogText().contains(text), 10000);
    }

    /**
     * Reads the stored account through UserData; the tests expect null when no account is stored.
     */
    private static UserItem storedUser() {
        return new UserData(Host.app()).getUserItem();
    }

    /** Fills the registration form and taps send. */
    private static RegistrationActivity register(String email, String phone, String password, String again) {
        RegistrationActivity form = open(RegistrationActivity.class);
        type(form, R.id.editEmail, email);
        type(form, R.id.editPhone, phone);
        type(form, R.id.editPassword, password);
        type(form, R.id.editPasswordAgain, again);
        form.findViewById(R.id.sendButton).performClick();
        return form;
    }

    /** An account that registered on this phone and has not confirmed yet. */
    private static String unconfirmedOnPhone() throws IOException {
        String email = Host.newEmail();
        register(email, "0401234567", PASSWORD, PASSWORD);
        Host.waitUntil(() -> storedUser() != null, 10000);
        return email;
    }

    /**
     * Entries follow the order of ids: registration, confirm, sign in, change password, forgot
     * password, register password, remove me. The expected arrays in the tests use the same order.
     */
    private static boolean[] menuButtons(UserMenuActivity menu) {
        int[] ids = {R.id.btnRegistration, R.id.btnConfirmRegistration, R.id.btnSignIn, R.id.btnChangePassword,
                R.id.btnForgotPassword, R.id.btnRegisterPassword, R.id.btnRemoveMe};
        boolean[] enabled = new boolean[ids.length];
        for (int i = 0; i < ids.length; i++) {
            enabled[i] = menu.findViewById(ids[i]).isEnabled();
        }
        return enabled;
    }

    @Test
    public void userMenuFollowsTheStoredAccountAndOpensEachScreen() throws Exception {
        UserMenuActivity menu = open(UserMenuActivity.class);
        // With no stored account, only Registration and Sign in are enabled.
        assertTrue(java.util.Arrays.equals(new boolean[] {true, false, true, false, false, false, false}, menuButtons(menu)));
        assertEquals(RegistrationDisclaimerActivity.class.getName(), opened(menu, R.id.btnRegistration));
        assertEquals(SignInActivity.class.getName(), opened(menu, R.id.btnSignIn));

        // Once the account is stored but unconfirmed, Registration is disabled and Confirm is
        // enabled. The menu is reopened so it reads the new state.
        unconfirmedOnPhone();
        menu = open(UserMenuActivity.class);
        assertTrue(java.util.Arrays.equals(new boolean[] {false, true, true, false, false, false, false}, menuButtons(menu)));
        assertEquals(ConfirmActivity.class.getName(), opened(menu, R.id.btnConfirmRegistration));

        // Setting the account's "confirmed" user data to "Y" marks it confirmed without a backend
        // round trip.
        AccountManager accounts = AccountManager.get(Host.app());
        accounts.setUserData(accounts.getAccountsByType("com.dorrovio.porokello.auth")[0], "confirmed", "Y");
        menu = open(UserMenuActivity.class);
        // A confirmed account disables Registration and Confirm and enables the other five
        // buttons.
        assertTrue(java.util.Arrays.equals(new boolean[] {false, false, true, true, true, true, true}, menuButtons(menu)));
        assertEquals(ChangePasswordActivity.class.getName(), opened(menu, R.id.btnChangePassword));
        assertEquals(ForgottenPasswordActivity.class.getName(), opened(menu, R.id.btnForgotPassword));
        assertEquals(RegisterNewPasswordActivity.class.getName(), opened(menu, R.id.btnRegisterPassword));
        assertEquals(RemoveMeActivity.class.getName(), opened(menu, R.id.btnRemoveMe));
        assertEquals(com.dorrovio.porokello.activity.MenuActivity.class.getName(), opened(menu, R.id.btnClose));
    }

    @Test
    public void registrationDisclaimerAndFormChecks() throws Exception {
        RegistrationDisclaimerActivity disclaimer = open(RegistrationDisclaimerActivity.class);
        assertEquals(RegistrationActivity.class.getName(), opened(disclaimer, R.id.btnAccept));
        // A second disclaimer is opened so that Close is clicked on a screen whose Accept was not
        // used.
        assertEquals(UserMenuActivity.class.getName(), opened(open(RegistrationDisclaimerActivity.class), R.id.btnClose));

        // Each row is email, phone, password, password again, then the name of the expected
        // message string. Each row breaks one rule and keeps the others valid; for example,
        // "040123" has 6 digits where the valid phone has 10.
        String[][] wrong = {
                {"not-an-email", "0401234567", PASSWORD, PASSWORD, "email_not_valid"},
                {"a@example.fi", "040123", PASSWORD, PASSWORD, "phone_number_not_valid"},
                {"a@example.fi", "0401234567", "poro2026", "poro2026", "password_not_valid"},
                {"a@example.fi", "0401234567", PASSWORD, "Poro2027!", "password_doesnt_match"}};
        // Baseline count taken before the four invalid rows; the count at the end shows that none
        // of them posted.
        int posts = Host.backendLogCount("POST service.example/users");
        for (String[] input : wrong) {
            RegistrationActivity form = register(input[0], input[1], input[2], input[3]);
            // getIdentifier resolves the name at runtime and returns 0 if no such string exists,
            // in which case getString throws.
            int message = form.getResources().getIdentifier(input[4], "string", form.getPackageName());
            // The check does not wait, so each validation message must be shown during the click
            // itself, before any network call.
            assertTrue(input[4], Host.dialogText().contains(form.getString(message)));
        }
        // Removing the account only from the phone leaves the address registered on the backend,
        // so registering it again is refused with 422.
        String taken = unconfirmedOnPhone();
        AccountManager.get(Host.app()).removeAccountExplicitly(new Account(taken, "com.dorrovio.porokello.auth"));
        RegistrationActivity again = register(taken, "0401234567", PASSWORD, PASSWORD);
        waitForDialog(again.getString(R.string.user_registering_failed) + " (422)");
        // Two posts: one from unconfirmedOnPhone and one from the repeated registration. The four
        // invalid rows add none.
        assertEquals(posts + 2, Host.backendLogCount("POST service.example/users"));
        // The failed registration stores nothing, and the first account was removed explicitly.
        assertNull(storedUser());
    }

    @Test
    public void confirmWithTheMailedCode() throws Exception {
        String email = unconfirmedOnPhone();
        ConfirmActivity confirm = open(ConfirmActivity.class);
        // Picks a 7-character code that differs from the mailed one. If the mailed code is null or
        // anything but "0000000", "0000000" is used.
        type(confirm, R.id.editConfirmCode, "0000000".equals(Host.mailedCode(email)) ? "1111111" : "0000000");
        confirm.findViewById(R.id.sendCodeButton).performClick();
        waitForDialog(confirm.getString(R.string.user_confirmation_failed) + " (422)");
        // A code refused with 422 leaves the account unconfirmed.
        assertFalse(storedUser().m_confirmed);

        confirm.findViewById(R.id.didntGetConfirmCodeButton).performClick();
        waitForDialog(confirm.getString(R.string.new_confirmation_code_sent));
        // Two mails because the address is unique: the first was sent at registration and the
        // second by the resend.
        assertEquals(2, Host.backendLogCount("mail to " + email + ": confirmation code"));

        // mailedCode returns the last code mailed to the address, which is now the resent one.
        type(confirm, R.id.editConfirmCode, Host.mailedCode(email));
        confirm.findViewById(R.id.sendCodeButton).performClick();
        waitForDialog(confirm.getString(R.string.user_confirmed));
        assertTrue(storedUser().m_confirmed);
        // Confirming also records the registration check as REGISTERED.
        assertEquals(UserRegistrationCheck.USER_REGISTRATION_REGISTERED, ServiceSettings.getUserRegistrationCheck());
    }

    @Test
    public void signInToAnExistingRegistration() throws Exception {
        String email = OtherDevice.confirmedUser(PASSWORD);
        SignInActivity signIn = open(SignInActivity.class);
        type(signIn, R.id.signInEditEmail, email);
        // The phone typed here matches the one that confirmedUserOnPhone stores for the same kind
        // of account.
        type(signIn, R.id.signInEditPhone, "0501234567");
        type(signIn, R.id.signInEditPassword, "Wrong2026!");
        signIn.findViewById(R.id.sendSignInButton).performClick();
        waitForDialog(signIn.getString(R.string.sign_in_failed) + " (401)");
        // A 401 sign-in leaves no account stored.
        assertNull(storedUser());

        // Only the password is retyped; the email and phone fields keep their text from the first
        // try.
        type(signIn, R.id.signInEditPassword, PASSWORD);
        signIn.findViewById(R.id.sendSignInButton).performClick();
        waitForDialog(signIn.getString(R.string.sign_in_succeed));
        UserItem user = storedUser();
        assertEquals(email, user.m_email);
        // The stored password is the one typed in.
        assertEquals(PASSWORD, user.m_password);
        assertTrue(user.m_confirmed);
        assertEquals(UserRegistrationCheck.USER_REGISTRATION_REGISTERED, ServiceSettings.getUserRegistrationCheck());
    }

    @Test
    public void forgottenPasswordThenNewPasswordWithTheCode() throws Exception {
        String email = Host.confirmedUserOnPhone(PASSWORD);
        ForgottenPasswordActivity forgotten = open(ForgottenPasswordActivity.class);
        // No field is typed, so the request goes out for the account already stored on the phone.
        forgotten.findViewById(R.id.sendForgottenPasswordButton).performClick();
        waitForDialog(forgotten.getString(R.string.how_to_reset_password_note));

        RegisterNewPasswordActivity newPassword = open(RegisterNewPasswordActivity.class);
        // The reset code is the newest mail to the address, which is the one just sent.
        type(newPassword, R.id.editRegisterNewPasswordResetCode, Host.mailedCode(email));
        type(newPassword, R.id.editRegisterNewPasswordNewPassword, NEW_PASSWORD);
        type(newPassword, R.id.editRegisterNewPasswordNewPasswordAgain, NEW_PASSWORD);
        newPassword.findViewById(R.id.registerNewPasswordSendButton).performClick();
        waitForDialog(newPassword.getString(R.string.new_password_registered));
        assertEquals(NEW_PASSWORD, storedUser().m_password);
        // Registering a new password resets the registration check to NOT_CHECKED.
        assertEquals(UserRegistrationCheck.USER_REGISTRATION_NOT_CHECKED, ServiceSettings.getUserRegistrationCheck());
    }

    @Test
    public void changePasswordAndItsSignInRetries() throws Exception {
        Host.confirmedUserOnPhone(PASSWORD);
        ChangePasswordActivity change = open(ChangePasswordActivity.class);
        type(change, R.id.editChangePasswordCurrentPassword, "Wrong2026!");
        type(change, R.id.editChangePasswordNewPassword, NEW_PASSWORD);
        type(change, R.id.editChangePasswordNewPasswordAgain, NEW_PASSWORD);
        // Counts are taken before the click so that only this attempt's requests are measured.
        int refused = Host.backendLogCount("PUT backend.example/users -> 401");
        int signIns = Host.backendLogCount("POST signin-api.example/users/sign_in -> 201");
        change.findViewById(R.id.change_password_send_button).performClick();
        waitForDialog(change.getString(R.string.changing_password_failed) + " (401)");
        // Three refused PUTs and two successful sign-ins for one click: the PUT is retried twice,
        // each time after a fresh sign-in. The sign-ins succeed because the stored password is
        // still right; the PUTs fail because the typed current password is wrong.
        assertEquals(refused + 3, Host.backendLogCount("PUT backend.example/users -> 401"));
        assertEquals(signIns + 2, Host.backendLogCount("POST signin-api.example/users/sign_in -> 201"));
        // A refused change keeps the old stored password.
        assertEquals(PASSWORD, storedUser().m_password);

        // The new-password fields keep their text, so only the current password is retyped.
        type(change, R.id.editChangePasswordCurrentPassword, PASSWORD);
        change.findViewById(R.id.change_password_send_button).performClick();
        waitForDialog(change.getString(R.string.password_changed));
        assertEquals(NEW_PASSWORD, storedUser().m_password);
    }

    @Test
    public void aRefusedSignInGivesTheSendButtonBack() throws Exception {
        Host.confirmedUserOnPhone(PASSWORD);
        AccountManager accounts = AccountManager.get(Host.app());
        // the password was changed on another phone, so this phone's sign-in is refused
        accounts.setPassword(accounts.getAccountsByType("com.dorrovio.porokello.auth")[0], "Stale2026!");

        ChangePasswordActivity change = open(ChangePasswordActivity.class);
        type(change, R.id.editChangePasswordCurrentPassword, "Wrong2026!");
        type(change, R.id.editChangePasswordNewPassword, NEW_PASSWORD);
        type(change, R.id.editChangePasswordNewPasswordAgain, NEW_PASSWORD);
        change.findViewById(R.id.change_password_send_button).performClick();
        waitForDialog(change.getString(R.string.changing_password_failed) + " (401)");
        // After the refusal the send button is enabled again, so the user can retry.
        assertTrue(change.findViewById(R.id.change_password_send_button).isEnabled());

        RemoveMeActivity remove = open(RemoveMeActivity.class);
        // RemoveMe first asks whether to continue; pressing the positive button brings up the
        // form.
        Host.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        type(remove, R.id.removeMeEditPassword, "Wrong2026!");
        remove.findViewById(R.id.sendRemoveMeButton).performClick();
        waitForDialog(remove.getString(R.string.user_removing_failed) + " (401)");
        // The remove screen also gives its send button back after a 401.
        assertTrue(remove.findViewById(R.id.sendRemoveMeButton).isEnabled());
    }

    @Test
    public void removeMeAsksFirstThenRemoves() throws Exception {
        Host.confirmedUserOnPhone(PASSWORD);
        // The menu is left paused behind RemoveMe, as when the user came from it.
        ActivityController<UserMenuActivity> menu = Robolectric.buildActivity(UserMenuActivity.class).setup().pause();
        RemoveMeActivity remove = open(RemoveMeActivity.class);
        assertTrue(Host.dialogText().contains(remove.getString(R.string.want_to_continue)));
        Host.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The positive answer keeps the screen open for the password.
        assertFalse(remove.isFinishing());

        type(remove, R.id.removeMeEditPassword, "Wrong2026!");
        int refused = Host.backendLogCount("POST service.example/user_destroy -> 401");
        remove.findViewById(R.id.sendRemoveMeButton).performClick();
        waitForDialog(remove.getString(R.string.user_removing_failed) + " (401)");
        // As with changing the password, one click makes three refused attempts.
        assertEquals(refused + 3, Host.backendLogCount("POST service.example/user_destroy -> 401"));

        type(remove, R.id.removeMeEditPassword, PASSWORD);
        remove.findViewById(R.id.sendRemoveMeButton).performClick();
        waitForDialog(remove.getString(R.string.user_removed));
        assertNull(storedUser());
        // Removing the account also records the registration check as NOT_REGISTERED.
        assertEquals(UserRegistrationCheck.USER_REGISTRATION_NOT_REGISTERED, ServiceSettings.getUserRegistrationCheck());
        // Resuming the menu has it re-read storage, so it shows the buttons of a phone with no
        // account.
        menu.resume();
        assertTrue(java.util.Arrays.equals(new boolean[] {true, false, true, false, false, false, false}, menuButtons(menu.get())));
    }
}
