/*
 * Handles the registration reply. A successful body is parsed as XML, and the app and message
 * versions it advertises are stored in ServiceSettings. A failure passes the first reason text to
 * the observer, which hears only about failures.
 */
package com.dorrovio.porokello.service.request;

import com.dorrovio.porokello.ServiceSettings;
import com.dorrovio.porokello.service.network.ListenerInterface;
import com.dorrovio.porokello.service.xml.XmlParser;
import com.dorrovio.porokello.util.Logger;

import java.io.InputStream;
import java.util.List;

public class RegistrationListener implements ListenerInterface {
  private RequestType m_type = RequestType.NONE;
  
  private final RegistrationObserver m_observer;
  
  public RegistrationListener(final RegistrationObserver aObserver) {
    m_observer = aObserver;
  }
  
  
  public interface RegistrationObserver {
    public void onRequestSucceed(RequestType aType);
    public void onRequestFailed(RequestType aType, String aStatusReason);
  }


  @Override
  public void setType(RequestType aType) {
    m_type = aType;
  }


  @Override
  public void onRequestReady(InputStream aStreamData) {
    
    final XmlParser parser = new XmlParser( aStreamData );
    RegistrationRespData data = parser.parseRegistrationResponse();
    // A null parse result leaves the stored versions unchanged.
    if (data != null) {
      ServiceSettings.setAppVersionAvailable( data.getAndroidVersion() );
      ServiceSettings.setMessageVersionAvailable( data.getMessageVersion() );
    }
  }


  @Override
  public void onRequestError(int aStatusCode, List<String> aStatusReason) {
    // Reads the first reason, so the list must not be empty; ResponseHandler always supplies at
    // least one.
    String failReason = aStatusReason.get(0);
    Logger.log( "a_code: " + aStatusCode + ", a_reason: " + failReason );
    m_observer.onRequestFailed( m_type, failReason );
  }



}
