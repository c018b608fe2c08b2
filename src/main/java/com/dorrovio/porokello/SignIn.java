/*
 * Signs the saved user in to the remote service and reports the outcome to a SignInObserver.
 * sendSignIn reads the stored user and builds a body shaped as {"user": {"email", "password"}}. It
 * posts that body through an AsyncDataLoader that calls back into this object, while sendSignOut
 * sends a GET. The two callbacks pass on only sign-in results, tagged with the request id from the
 * latest sendSignIn.
 */
package com.dorrovio.porokello;

import android.content.Context;

import com.dorrovio.porokello.activity.asyncTask.AsyncDataLoader;
import com.dorrovio.porokello.activity.asyncTask.AsyncTaskObserver;
import com.dorrovio.porokello.activity.asyncTask.RequestId;
import com.dorrovio.porokello.user.UserData;
import com.dorrovio.porokello.user.UserItem;
import com.dorrovio.porokello.util.Logger;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SignIn implements AsyncTaskObserver {
    SignInObserver m_signInObserver;
    /**
     * Caller's request id from the latest sendSignIn, handed back to the observer; each new call
     * overwrites it.
     */
    RequestId m_prevRequest;

    public SignIn(SignInObserver observer){
        m_signInObserver = observer;
    }
    public void sendSignIn(Context context, RequestId reqId) {
        Logger.log("SignIn::sendSignIn()");
        m_prevRequest = reqId;

        String lang = Locale.getDefault().getLanguage();
        Logger.log("lang: " + lang);

        UserData userData = new UserData(context);
        UserItem user = userData.getUserItem();
        // A missing or unconfirmed user fails at once, before sendSignIn returns, and no network
        // request is made.
        if (user == null || user.m_confirmed == false)
        {
            m_signInObserver.signInFailed(m_prevRequest);
            return;
        }

        JSONObject userCredentials = new JSONObject();
        JSONObject dataObject = new JSONObject();
        try {
            userCredentials.put("email", user.m_email);
            userCredentials.put("password", user.m_password);
            dataObject.put("user", userCredentials);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AsyncDataLoader dataLoader = new AsyncDataLoader(this);
        String sign_in = "https://signin-api.example/users/sign_in";
        // The loader is tagged with USER_SIGN_IN_REQ rather than reqId, which is the tag the
        // callbacks below test for.
        dataLoader.sendPost(sign_in, dataObject, RequestId.USER_SIGN_IN_REQ);
    }

    public void sendSignOut() {
        Logger.log("SignIn::sendSignOut()");

        AsyncDataLoader dataLoader = new AsyncDataLoader(this);
        String sign_out = "https://signin-api.example/users/sign_out";
        // Results come back tagged USER_SIGN_OUT_REQ, which both callbacks ignore, so the observer
        // hears nothing about sign-out.
        dataLoader.sendGet(sign_out, RequestId.USER_SIGN_OUT_REQ);
    }

    @Override
    public void dataRequestCompleted(RequestId requestId, String response) {
        Logger.log("SignIn::dataRequestCompleted()");
        if (requestId == RequestId.USER_SIGN_IN_REQ)
            m_signInObserver.signInCompleted(m_prevRequest);
    }

    @Override
    public void dataRequestFailed(RequestId requestId, int errorCode, String response) {
        Logger.log("SignIn::dataRequestFailed()");
        if (requestId == RequestId.USER_SIGN_IN_REQ)
            m_signInObserver.signInFailed(m_prevRequest);
    }
}
