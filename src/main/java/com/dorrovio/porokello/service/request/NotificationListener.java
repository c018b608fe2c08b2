/*
 * Adapts network callbacks for a notification request. A successful body is parsed as JSON into
 * alerts and passed to the observer, and a failure passes on the status code. Both are tagged with
 * the request type set beforehand.
 */
package com.dorrovio.porokello.service.request;

import com.dorrovio.porokello.service.alertEngine.Alert;
import com.dorrovio.porokello.service.json.JsonParser;
import com.dorrovio.porokello.service.network.ListenerInterface;
import com.dorrovio.porokello.util.Logger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class NotificationListener implements ListenerInterface {
  private RequestType m_type = RequestType.NONE;
  
  private final NotificationObserver m_observer;
  
  
  public NotificationListener(final NotificationObserver aObserver) {
    m_observer = aObserver;
  }
  
  
  public interface NotificationObserver {
    public void onRequestSucceed(final RequestType aType, final ArrayList<Alert> aData);
    public void onRequestSucceed(final RequestType aType, final List<NotificationData> aData);
    public void onRequestFailed(final RequestType aType, final int aRespCode);
  }


  @Override
  public void setType(final RequestType aType) {
    m_type = aType;
  }


  @Override
  public void onRequestReady(InputStream aStreamData) {
    
    JsonParser parser = new JsonParser();
    ArrayList<Alert> listAlert = parser.parseNotifications(aStreamData);
    
    // The argument is an ArrayList<Alert>, so this calls the Alert overload of onRequestSucceed,
    // not the NotificationData one.
    m_observer.onRequestSucceed( m_type, listAlert);
  }


  @Override
  public void onRequestError(int aStatusCode, List<String> aStatusReason) {
    // Only the first reason is logged, and get(0) needs the list to hold at least one entry.
    Logger.log( "a_code: " + aStatusCode + ", a_reason: " + aStatusReason.get(0) );
    m_observer.onRequestFailed( m_type, aStatusCode );
  }



}
