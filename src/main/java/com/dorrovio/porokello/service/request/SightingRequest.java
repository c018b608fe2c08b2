/*
 * Posts one sighting or a list of them to /notices. XmlWriter builds the body, and a single
 * SightingListener, made in the constructor, receives the result of every call.
 */
package com.dorrovio.porokello.service.request;

import com.dorrovio.porokello.service.network.HttpRequest;
import com.dorrovio.porokello.service.network.ListenerInterface;
import com.dorrovio.porokello.service.xml.XmlWriter;

import java.util.List;

public class SightingRequest extends HttpRequest {
  
  private final ListenerInterface m_listener;
  
  
  public SightingRequest(SightingListener.SightingObserver a_observer) {
    super();
    m_listener = new SightingListener(a_observer);
  }



  public boolean createSighting(SightingData a_data) {
    final XmlWriter writer = new XmlWriter();
    writer.makeSightingData(a_data);

    // not null
    m_listener.setType( ListenerInterface.RequestType.SEND_SIGHTING );
    return startPost( "/notices", writer.getXmlData(), m_listener);    
  }



  /**
   * Follows the same path as the single-sighting version, and only the XmlWriter overload differs,
   * so both report SEND_SIGHTING.
   */
  public boolean createSighting(List<SightingData> a_data) {
    final XmlWriter writer = new XmlWriter();
    writer.makeSightingData(a_data);

    // not null
    m_listener.setType( ListenerInterface.RequestType.SEND_SIGHTING );
    return startPost( "/notices", writer.getXmlData(), m_listener);    
  }

}
