package com.dorrovio.porokello;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.dorrovio.porokello.activity.userActivity.RegistrationActivity;

/**
 * Yksinkertaistettu authenticator, joka rekisteröidys ellei ole rekisteröity
 * Tunnistautuminen siis heti, jos on tunnistautunut
 */
public class Authenticator extends AbstractAccountAuthenticator {

    /**
     * Το κλειδι το οποιο θα χρησιμοποιησουμε για να κραταμε τον κωδικο του account
     */
    public static final String PARAM_USER_PASS = "USER_PASS";

    /**
     * Καθως χρησιμοποιουμε μονο μια φορα το μοντελο <android:accountType>
     * για την Porokello, θα χρησιμοποιισουμε ενα static κλειδι για το accountType
     */
    public static final String ARG_ACCOUNT_TYPE = "com.paikkatietooline.porokello";

    /**
     * Intent extra key for the token type; its value is a key name, not one of the AccountGeneral
     * token types.
     */
    public static final String ARG_AUTH_TYPE = "FULL_ACCESS";

    public static final String ARG_ACCOUNT_NAME = "ACCOUNT_NAME";

    public static final String ARG_IS_ADDING_NEW_ACCOUNT = "IS_ADDING_ACCOUNT";

    public static final String KEY_ERROR_MESSAGE = "ERR_MSG";

    private String TAG = "PorokelloAuthenticator";

    private final Context mContext;

    public Authenticator(Context context)
    {
        super(context);
        this.mContext = context;
    }

    /**
     * Returns null without calling response; confirmCredentials and updateCredentials do the same.
     */
    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType)
    {
        return null;
    }

    /**
     * Creates no account itself: returns KEY_INTENT so AccountManager starts RegistrationActivity,
     * which receives the response to report the result.
     */
    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                                String authTokenType, String[] requiredFeatures, Bundle options)
        throws NetworkErrorException
    {
        Log.d("CoderzHeaven", TAG + "> addAccount");

        /**
         * Οταν το AccountManager ζητησει απο τον authenticator να προσθεσει ενα account
         * οριζουμε ενα συγκεκριμενο intent το οποιο θα το εκτελεσουμε (RegistrationActivity)
         * για να προχωρησουμε στο add account.
         */
        final Intent intent = new Intent(mContext, RegistrationActivity.class);
        intent.putExtra(ARG_ACCOUNT_TYPE, accountType);
        intent.putExtra(ARG_AUTH_TYPE, authTokenType);
        // Set only on this path; the intent built in getAuthToken carries the account name
        // instead.
        intent.putExtra(ARG_IS_ADDING_NEW_ACCOUNT, true);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        /**
         * Θελουμε να επιστρεψουμε ενα Bundle,
         * αυτο το bundle θα περιεχει το AccountManager.KEY_INTENT
         * το οποιο θα εχει το intent μας. Το Account Manager θα
         * εκτελεσει το συγκεκριμενο intent
         */
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) throws NetworkErrorException
    {
        return null;
    }

    /**
     * Απο το AbstractAccountAuthenticator
     * Επιστρέφει το αποθηκευμένο auth token του λογαριασμού για το authTokenType,
     * ή ένα intent προς την RegistrationActivity αν δεν υπάρχει token.
     */
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options)
            throws NetworkErrorException
    {
        // authTokenType must be non-null: the type check below calls equals on it and a null
        // throws NullPointerException, while getAuthTokenLabel accepts null.
        Log.d("Porokello", TAG + "> getAuthToken");
        /**
         * Αν το authTokenType δεν ειναι AUTHTOKEN_TYPE_FULL_ACCESS ή AUTHTOKEN_TYPE_READ_ONLY
         * τοτε επιστεφουμε ερρον
         */
        if(!authTokenType.equals(AccountGeneral.AUTHTOKEN_TYPE_READ_ONLY)
                &&!authTokenType.equals(AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS))
        {
            final Bundle result = new Bundle();
            // Unknown types are reported in the result bundle under KEY_ERROR_MESSAGE rather than
            // thrown.
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType");
            return result;
        }
        /**
         * Εστω οτι το account εχει ηδη καποιο authToken αποθηκευμένο στο
         * AccountManager, οποτε θα δωσουμε το ίδιο το auth token σαν αποτέλεσμα.
         */
        final AccountManager am = AccountManager.get(mContext);
        // Reads only the token cached in AccountManager; an empty or null result ends in the
        // registration intent below.
        String authToken = am.peekAuthToken(account, authTokenType);
        Log.d("Porokello", TAG + "> peekAuthToken returned " + (TextUtils.isEmpty(authToken) ? "none" : "a token"));
        /**
         * Εάν το AccountManager δεν διαθέτει κάποιο auth token για το account και για
         * το authTokenType αλλά υπάρχει κωδικός, καταγράφεται μόνο η επαναπιστοποίηση.
         */
        if(TextUtils.isEmpty(authToken))
        {
            final String password = am.getPassword(account);
            if(password != null)
            {
                try
                {
                    Log.d("Porokello", TAG + "> re-authenticating with the existing password");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        /**
         * Εαν το authToken που διαθετει το AccountManager δεν είναι κενό, τότε
         * επιστρέφουμε το αποτέλεσμα.
         */
        if (!TextUtils.isEmpty(authToken))
        {
            final Bundle result = new Bundle();
            // Name, type and token are returned together, as AccountManager expects in a token
            // result.
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
            return result;
        }
        /**
         * Αν κανενα token δεν ειναι διαθέσιμο ακόμα, δεν έχει απομείνει πια τίποτα,
         * άρα ζητούμε από το χρήστη τα διαπιστευτήριά του (username password)
         * Δημιουργω το intent για να πάω στην RegistrationActivity
         */
        final Intent intent = new Intent(mContext, RegistrationActivity.class);
        // Same activity as addAccount, but with the existing account's name and without
        // ARG_IS_ADDING_NEW_ACCOUNT.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        intent.putExtra(ARG_ACCOUNT_TYPE, account.type);
        intent.putExtra(ARG_AUTH_TYPE, authTokenType);
        intent.putExtra(ARG_ACCOUNT_NAME, account.name);
        /**
         * Επιστρέφουμε πάλι το bundle για να οριστει το intent ετσι ωστε να οδηγηθει
         * ο χρήστης στην Registration Activity
         */
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }
    /**
     * Compares from the constant side, so null is accepted; unknown types get a suffix, e.g. "X"
     * gives "X (Label)" and null gives "null (Label)".
     */
    @Override
    public String getAuthTokenLabel(String authTokenType) {
        if (AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS.equals(authTokenType))
            return AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS_LABEL;
        else if (AccountGeneral.AUTHTOKEN_TYPE_READ_ONLY.equals(authTokenType))
            return AccountGeneral.AUTHTOKEN_TYPE_READ_ONLY_LABEL;
        else
            return authTokenType + " (Label)";
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
                                    String authTokenType, Bundle options) throws NetworkErrorException
    {
        return null;
    }

    /**
     * Reports false for every requested feature list, including an empty one.
     */
    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) throws NetworkErrorException
    {
        final Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

}
