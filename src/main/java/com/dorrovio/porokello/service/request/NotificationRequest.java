/*
 * Builds the JSON body for a notification query and posts it to /notifications_v2 through
 * HttpRequest.startPost. A NotificationListener forwards the result to the observer.
 */
package com.dorrovio.porokello.service.request;

import com.dorrovio.porokello.service.PorokelloService;
import com.dorrovio.porokello.service.network.HttpRequest;
import com.dorrovio.porokello.service.network.ListenerInterface;
import com.dorrovio.porokello.service.xml.XmlWriter;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationRequest extends HttpRequest {
  
  private final ListenerInterface m_listener;
  
  
  public NotificationRequest(NotificationListener.NotificationObserver a_observer) {
    super();
    m_listener = new NotificationListener(a_observer);
  }



  public boolean requestNotifications(String aGcmId, double aLatitude, 
      double aLongitude, List<Integer> arrayHitAlertIds) {
        
    new XmlWriter();

    // not null
    m_listener.setType( ListenerInterface.RequestType.REQUEST_NOTIFICATION );
    
    // JSON-osuus:
    JSONObject jsonLocation = new JSONObject();
    JSONObject jsonEnveloper = new JSONObject();
    
    try {  
      jsonLocation.put("app_id", PorokelloService.getAppId());
      jsonLocation.put("registration_id", aGcmId);
      // Locale.US keeps the decimal point a dot whatever the device locale. Six decimals round the
      // value, so 65.0123456 becomes "65.012346".
      jsonLocation.put("lat", neverNull(String.format(Locale.US, "%.6f", aLatitude)));
      jsonLocation.put("lon", neverNull(String.format(Locale.US, "%.6f", aLongitude)));
      // Sent as the list's toString text, so [3, 7] becomes the string "[3, 7]" rather than a JSON
      // array.
      jsonLocation.put("hit_alerts", arrayHitAlertIds.toString());
      jsonEnveloper.put("location", jsonLocation);
      
    } catch (JSONException e) {
      // After a JSONException the envelope is still posted with whatever was put before the
      // failure.
      e.printStackTrace();
    }
    // jsonin loppu
    
    return startPost( "/notifications_v2", jsonEnveloper.toString(), m_listener );
  }
  
  
  private String neverNull(String aString) {
    return aString == null ? "" : aString;
  }

}
