/*
 * Builds and sends sign-in and sign-out requests, and routes both responses through one shared
 * SignInListener. Sign-in reads the stored user item, writes its email, password and app version
 * to XML and posts it; sign-out is a plain GET. Each call stores its request type in the listener
 * first, so the observer later receives the type of the most recent request.
 */
package com.dorrovio.porokello.service.request;

import com.dorrovio.porokello.PoroApplication;
import com.dorrovio.porokello.service.network.HttpRequest;
import com.dorrovio.porokello.service.network.ListenerInterface;
import com.dorrovio.porokello.service.xml.XmlWriter;
import com.dorrovio.porokello.user.UserData;
import com.dorrovio.porokello.user.UserItem;
import com.dorrovio.porokello.util.Logger;
import com.dorrovio.porokello.util.Utils;

public class SignInRequest extends HttpRequest {
    private final ListenerInterface m_listener;

    public SignInRequest(SignInListener.SignInObserver a_observer) {
        m_listener = new SignInListener(a_observer);
    }

    public boolean requestSignIn(ListenerInterface.RequestType a_type) {
        XmlWriter l_xml = new XmlWriter();

        String l_appVersion = Utils.getAppVersion();
        UserData l_userData = new UserData(PoroApplication.getContext());
        UserItem l_userItem = l_userData.getUserItem();

        // do not attempt sign in without confirmed credentials
        if (l_userItem != null && l_userItem.m_confirmed == true) {
            m_listener.setType(a_type);
            l_xml.makeSignInData(l_userItem.m_email, l_userItem.m_password, l_appVersion);
            // Returns what startPost reports about starting the request; the outcome arrives later
            // through the listener.
            return startPost("/users/sign_in", l_xml.getXmlData(), m_listener);
        } else {
            Logger.log("Sign in failed, no accepted credentials!");
            return false;
        }
    }

    public boolean requestSignOut(ListenerInterface.RequestType a_type) {
        m_listener.setType(a_type);
        return startGet("/users/sign_out", m_listener);
    }
}
