/*
 * Sends a registration. XmlWriter builds the body from the app id, the GCM id and a fixed version
 * string, and the body is posted to /register with a RegistrationListener.
 */
package com.dorrovio.porokello.service.request;

import com.dorrovio.porokello.service.PorokelloService;
import com.dorrovio.porokello.service.network.HttpRequest;
import com.dorrovio.porokello.service.network.ListenerInterface;
import com.dorrovio.porokello.service.xml.XmlWriter;
import com.dorrovio.porokello.util.Logger;

public class RegistrationRequest extends HttpRequest {
  
  private final ListenerInterface m_listener;


  public RegistrationRequest(RegistrationListener.RegistrationObserver a_observer) {
    super();
    m_listener = new RegistrationListener(a_observer);
  }


  public boolean sendRegistration(String aGcmId) {
    final XmlWriter writer = new XmlWriter();
    Logger.log( "com.dorrovio.porokello" );
    writer.makeRegistrationData(PorokelloService.getAppId(), aGcmId, "2.1.4");
    // not null
    m_listener.setType( ListenerInterface.RequestType.SEND_REGISTRATION );
    return startPost( "/register", writer.getXmlData(), m_listener);
  }

}
