/*
 * Holds one notification area: type, title, centre coordinates, begin and expiry strings, radius,
 * id, alert flag and a pending intent. The coordinates are kept twice, as plain doubles and in a
 * Location, so isAlertValid can measure distance directly. The setters and the copy constructor
 * keep both copies in step. equals and hashCode compare the same eight fields.
 */
package com.dorrovio.porokello.service.request;

import android.app.PendingIntent;
import android.location.Location;

import com.dorrovio.porokello.util.Utils;

public class NotificationData {
  private String m_type;
  private String m_title;
  private double m_latitude;
  private double m_longitude;
  private String m_begins;
  private String m_expires;
  /**
   * Compared against Location.distanceTo, so it is in metres.
   */
  private int m_radius;
  private int m_uniqueId;
  private boolean m_alertSet;
  /**
   * Mirror of m_latitude and m_longitude. Only setLatitude, setLongitude and the copy constructor
   * write it, so the distance check follows those setters.
   */
  private Location m_location = new Location("");
  private PendingIntent m_pendingIntent;


  public NotificationData() {
  }


  // kopiointi
  public NotificationData(NotificationData aObj) {
    this.m_type = aObj.getType();
    this.m_title = aObj.getTitle();
    this.m_begins = aObj.getBegins();
    this.m_expires = aObj.getExpires();
    this.m_longitude = aObj.getLongitude();
    this.m_latitude = aObj.getLatitude();
    this.m_location.setLongitude( this.m_longitude );
    this.m_location.setLatitude( this.m_latitude );
    this.m_radius = aObj.getRadius();
    this.m_uniqueId = aObj.getUniqueId();
    this.m_alertSet = aObj.getAlertSet();
    // The pending intent is shared by reference, so both objects point at the same one.
    this.m_pendingIntent = aObj.getPendingIntent();
  }


  // setters
  public void setType(final String aType) {
    m_type = aType;
  }


  public void setTitle(final String aTitle) {
    m_title = aTitle;
  }


  public void setLatitude(final double aValue) {
    m_latitude = aValue;
    m_location.setLatitude( aValue );
  }


  public void setLongitude(final double aValue) {
    m_longitude = aValue;
    m_location.setLongitude( aValue );
  }


  public void setBegins(final String aValue) {
    m_begins = aValue;
  }


  public void setExpires(final String aValue) {
    m_expires = aValue;
  }


  public void setRadius(final int aValue) {
    m_radius = aValue;
  }


  public void setUniqueId(final int aUniqueId) {
    m_uniqueId = aUniqueId;
  }


  public void setAlertSet(final boolean aAlertSet) {
    m_alertSet = aAlertSet;
  }


  public void setPendingIntent(final PendingIntent aPendingIntent) {
    m_pendingIntent = aPendingIntent;
  }


  // getterit
  public String getType() { return m_type; }

  public String getTitle() { return m_title; }
  public double getLatitude() { return m_latitude; }
  public double getLongitude() { return m_longitude; }
  public String getBegins() { return m_begins; }
  public String getExpires() { return m_expires; }
  public int getRadius() { return m_radius; }
  
  
  // valid while not expired and the location is inside the radius
  public boolean isAlertValid(final Location aLocation) {
    boolean retValue= false;
    
    final long time= Utils.getUtcSeconds();
    final long expires= Utils.toLong(m_expires);
    if (expires < time) {
      return retValue;
    }
    
    final float aDistance= m_location.distanceTo(aLocation);
    if (aDistance < m_radius) {
      retValue= true;
    }

    return retValue;
  }
    
    
  public int getUniqueId() { return m_uniqueId; }
  public boolean getAlertSet() { return m_alertSet; }
  public PendingIntent getPendingIntent() { return m_pendingIntent; }


  
  // automaattinen hashCode ja equals
  @Override
  public int hashCode() {
    final int prime= 31;
    int result=          1;
    result= prime * result + ( (m_begins == null) ? 0 : m_begins.hashCode());
    result= prime * result + ( (m_expires == null) ? 0 : m_expires.hashCode());
    long temp;
    temp= Double.doubleToLongBits(m_latitude);
    result= prime * result + (int) (temp ^ (temp >>> 32));
    temp= Double.doubleToLongBits(m_longitude);
    result= prime * result + (int) (temp ^ (temp >>> 32));
    result= prime * result + m_radius;
    result= prime * result + ( (m_title == null) ? 0 : m_title.hashCode());
    result= prime * result + ( (m_type == null) ? 0 : m_type.hashCode());
    result= prime * result + m_uniqueId;
    return result;
  }



  @Override
  public boolean equals(Object obj) {
    if (this == obj)                      { return true; }
    if (obj == null)                      { return false; }
    if (getClass() != obj.getClass())     { return false; }
    NotificationData other= (NotificationData) obj;
    if (m_begins == null) {
      if (other.m_begins != null)         { return false; }
    } else if (!m_begins.equals(other.m_begins)) {
      return false;
    }
    if (m_expires == null) {
      if (other.m_expires != null)        { return false; }
    } else if (!m_expires.equals(other.m_expires)) {
      return false;
    }
    // Comparing raw bits makes NaN equal to NaN and 0.0 differ from -0.0, matching how hashCode
    // treats these doubles.
    if (Double.doubleToLongBits(m_latitude) != Double.doubleToLongBits(other.m_latitude)) {
      return false;
    }
    if (Double.doubleToLongBits(m_longitude) != Double.doubleToLongBits(other.m_longitude)) {
      return false;
    }
    if (m_radius != other.m_radius)       { return false; }
    if (m_title == null) {
      if (other.m_title != null)          { return false; }
    } else if (!m_title.equals(other.m_title)) {
      return false;
    }
    if (m_type == null) {
      if (other.m_type != null)           { return false; }
    } else if (!m_type.equals(other.m_type)) {
      return false;
    }
    if (m_uniqueId != other.m_uniqueId)   { return false; }
    return true;
  }


}
