/*
 * Reports sighting requests to the observer. Success carries only the request type and the
 * response body is never read. A failure logs the first reason and passes on the status code.
 */
package com.dorrovio.porokello.service.request;

import com.dorrovio.porokello.service.network.ListenerInterface;
import com.dorrovio.porokello.util.Logger;

import java.io.InputStream;
import java.util.List;

public class SightingListener implements ListenerInterface {
  private RequestType m_type = RequestType.NONE;
  
  private final SightingObserver m_observer;
  
  
  public SightingListener(final SightingObserver aObserver) {
    m_observer = aObserver;
  }
  
  
  public interface SightingObserver {
    public void onRequestSucceed(final RequestType aType);
    public void onRequestFailed(final RequestType aType, final int aRespCode);
  }


  @Override
  public void setType(RequestType a_type) {
    m_type = a_type;
  }


  @Override
  public void onRequestReady(InputStream streamData) {
    m_observer.onRequestSucceed( m_type );
  }


  @Override
  public void onRequestError(int aStatusCode, List<String> aStatusReason) {
    // Reads the first reason, so the list must hold at least one entry.
    Logger.log( "a_code: " + aStatusCode + ", a_reason: " + aStatusReason.get(0) );
    m_observer.onRequestFailed( m_type, aStatusCode );
  }



}
