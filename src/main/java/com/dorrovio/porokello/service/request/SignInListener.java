/*
 * Relays the outcome of a sign-in or sign-out HTTP request to a SignInObserver. Each outcome is
 * tagged with the request type that setType recorded before the request started. A successful
 * response body is parsed, and then the observer is told of success; an error is logged and passed
 * on with its code.
 */
package com.dorrovio.porokello.service.request;

import com.dorrovio.porokello.service.network.ListenerInterface;
import com.dorrovio.porokello.service.xml.XmlParser;
import com.dorrovio.porokello.util.Logger;

import java.io.InputStream;
import java.util.List;

public class SignInListener implements ListenerInterface {
    private final SignInObserver m_observer;
    /**
     * Holds the type of the request in flight, and starts as NONE until setType is called.
     */
    private RequestType m_prevReqType;

    public SignInListener(SignInObserver a_observer) {
        m_prevReqType = RequestType.NONE;
        m_observer = a_observer;
    }

    @Override
    public void setType(RequestType a_type) {
        m_prevReqType = a_type;
    }

    @Override
    public void onRequestReady(InputStream a_inputStream) {
        // the response carries the user group, but it is not stored here
        new XmlParser(a_inputStream).parseSignIn();
        m_observer.onSignInSucceed(m_prevReqType);
    }

    @Override
    public void onRequestError(int a_code, List<String> a_reasons) {
        Logger.log("a_code: " + a_code + ", a_reason: " + a_reasons.get(0));
        m_observer.onSignInFailed(m_prevReqType, a_code);
    }

    public interface SignInObserver {
        void onSignInSucceed(RequestType a_type);
        void onSignInFailed(RequestType a_type, int a_cause);
    }
}
