/*
 * Robolectric tests for SignIn and for the authenticator that AuthenticatorService hands out. The
 * first test steers sign-in through the stored account's "confirmed" flag and checks that sign-out
 * reports nothing to the observer. The second calls the authenticator through its binder
 * interface, as the system would. Each test starts from a fresh process and device prepared by
 * Host.
 */
package com.dorrovio.porokello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.Intent;
import android.os.Bundle;

import com.dorrovio.porokello.activity.asyncTask.RequestId;
import com.dorrovio.porokello.activity.userActivity.RegistrationActivity;
import com.dorrovio.porokello.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Records the observer's calls as text, so each step compares the whole outcome with one
     * string. It is cleared between steps.
     */
    private final StringBuilder m_outcome = new StringBuilder();
    private final SignInObserver m_observer = new SignInObserver() {
        public void signInCompleted(RequestId request) {
            m_outcome.append("completed ").append(request);
        }

        public void signInFailed(RequestId request) {
            m_outcome.append("failed ").append(request);
        }
    };

    @Before
    public void setUp() throws Exception {
        Host.freshProcess();
        Host.device();
    }

    @Test
    public void signsInWithTheStoredConfirmedAccountOnly() throws Exception {
        // With no account stored, the failure arrives before sendSignIn returns, because the
        // assertion reads it without waiting. The failure carries the request id that was passed
        // in.
        new SignIn(m_observer).sendSignIn(Host.app(), RequestId.USER_DESTROY_REQ);
        assertEquals("failed USER_DESTROY_REQ", m_outcome.toString());

        Host.confirmedUserOnPhone("Poro2026!");
        AccountManager accounts = AccountManager.get(Host.app());
        Account account = accounts.getAccountsByType("com.dorrovio.porokello.auth")[0];
        // An account whose confirmed flag is "N" is refused at once as well.
        accounts.setUserData(account, "confirmed", "N");
        m_outcome.setLength(0);
        new SignIn(m_observer).sendSignIn(Host.app(), RequestId.USER_DESTROY_REQ);
        assertEquals("failed USER_DESTROY_REQ", m_outcome.toString());

        accounts.setUserData(account, "confirmed", "Y");
        m_outcome.setLength(0);
        new SignIn(m_observer).sendSignIn(Host.app(), RequestId.USER_CHANGE_PASSWORD_REQ);
        // Only a confirmed account reaches the backend, so this step waits up to ten seconds for
        // the answer.
        Host.waitUntil(() -> m_outcome.length() > 0, 10000);
        assertEquals("completed USER_CHANGE_PASSWORD_REQ", m_outcome.toString());

        String signOut = "GET signin-api.example/users/sign_out";
        // Counting backend log lines before and after shows that the sign-out request went out.
        // The unchanged outcome shows that sendSignOut called neither observer method.
        int before = Host.backendLogCount(signOut);
        new SignIn(m_observer).sendSignOut();
        Host.waitUntil(() -> Host.backendLogCount(signOut) > before, 10000);
        assertEquals("completed USER_CHANGE_PASSWORD_REQ", m_outcome.toString());
    }

    /** The system's side of the binder: it calls the authenticator and waits for the bundle. */
    private static class SystemCall extends IAccountAuthenticatorResponse.Stub {
        /**
         * Holds whatever the authenticator answered. Each call gets its own instance, so answers
         * stay apart.
         */
        Bundle result;

        public void onResult(Bundle value) {
            result = value;
        }

        public void onRequestContinued() {
        }

        public void onError(int code, String message) {
            // Turns an error into a bundle with the message under KEY_ERROR_MESSAGE, so assertions
            // read errors and results the same way.
            result = new Bundle();
            result.putString(AccountManager.KEY_ERROR_MESSAGE, message);
        }
    }

    @Test
    public void authenticatorServedToTheSystem() throws Exception {
        // The ACCOUNT_MANAGER permission is granted before the authenticator is bound and called.
        org.robolectric.Shadows.shadowOf(Host.app()).grantPermissions("android.permission.ACCOUNT_MANAGER");
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                Robolectric.buildService(AuthenticatorService.class).create().get().onBind(new Intent()));
        Account account = new Account("driver@example.fi", "com.dorrovio.porokello.auth");

        SystemCall add = new SystemCall();
        // Each result is read right after its call, so the answer must come back through the
        // response before the call returns.
        authenticator.addAccount(add, account.type, AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS, null, null);
        // Adding an account does not create one. The answer is an intent that opens
        // RegistrationActivity.
        Intent registration = add.result.getParcelable(AccountManager.KEY_INTENT);
        assertEquals(RegistrationActivity.class.getName(), registration.getComponent().getClassName());

        SystemCall noToken = new SystemCall();
        // Asking for a token of an account that is not stored also leads to registration, not an
        // error.
        authenticator.getAuthToken(noToken, account, AccountGeneral.AUTHTOKEN_TYPE_READ_ONLY, null);
        assertEquals(RegistrationActivity.class.getName(),
                ((Intent) noToken.result.getParcelable(AccountManager.KEY_INTENT)).getComponent().getClassName());

        AccountManager accounts = AccountManager.get(Host.app());
        accounts.addAccountExplicitly(account, "Poro2026!", null);
        accounts.setAuthToken(account, AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS, "token-1");
        SystemCall token = new SystemCall();
        authenticator.getAuthToken(token, account, AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS, null);
        // With the account stored and a full-access token set, the same token and the account name
        // come back.
        assertEquals("token-1", token.result.getString(AccountManager.KEY_AUTHTOKEN));
        assertEquals(account.name, token.result.getString(AccountManager.KEY_ACCOUNT_NAME));
        // The token value must not appear in any log line written during the test.
        assertTrue(org.robolectric.shadows.ShadowLog.getLogs().stream().noneMatch(line -> line.msg.contains("token-1")));

        SystemCall unknown = new SystemCall();
        authenticator.getAuthToken(unknown, account, "other", null);
        // A token type the authenticator does not know gives this error message and no token.
        assertEquals("invalid authTokenType", unknown.result.getString(AccountManager.KEY_ERROR_MESSAGE));
        assertNull(unknown.result.getString(AccountManager.KEY_AUTHTOKEN));

        SystemCall label = new SystemCall();
        authenticator.getAuthTokenLabel(label, AccountGeneral.AUTHTOKEN_TYPE_READ_ONLY);
        assertEquals(AccountGeneral.AUTHTOKEN_TYPE_READ_ONLY_LABEL, label.result.getString(AccountManager.KEY_AUTH_TOKEN_LABEL));
        SystemCall features = new SystemCall();
        authenticator.hasFeatures(features, account, new String[] {"x"});
        // The default passed in is true, so reading false proves the authenticator really answered
        // false.
        assertEquals(false, features.result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT, true));
    }
}
