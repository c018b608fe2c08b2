/*
 * Mutable record of one sighting: coordinates, a time kept as a string, a duration flag and a
 * state that starts at NONE. The copy constructor copies each of these five fields, so a copy can
 * change state without touching the original.
 */
package com.dorrovio.porokello.service.request;

public class SightingData {
  
  public enum SightingState {
    NONE,
    SENDING,
    WAITING_RETRY
  };
  
  private double m_latitude;
  private double m_longitude;
  /**
   * Stored as text; nothing here checks that it holds a number.
   */
  private String m_unixtime;
  private int m_durationFlag;
  private SightingState m_state = SightingState.NONE;
  
  
  public SightingData() {
  }
  
  
  public SightingData(final SightingData aObj) {
    this.m_unixtime = aObj.getUnixTime();
    this.m_longitude = aObj.getLongitude();
    this.m_latitude = aObj.getLatitude();
    this.m_durationFlag = aObj.getSightingDurationFlag();
    this.m_state = aObj.getState();
  }
  
  
  public void setLatitude(double aLatitude) {
    m_latitude = aLatitude;
  }


  public void setLongitude(double aLongitude) {
    m_longitude = aLongitude;
  }


  public void setUnixTime(String aUnixTime) {
    m_unixtime = aUnixTime;
  }

  public void setState(SightingState a_state) {
    m_state = a_state;
  }


  public void setSightingDurationFlag(int aValue) {
    m_durationFlag = aValue;
  }


  public int getSightingDurationFlag() {
    return m_durationFlag;
  }

  
  public double getLatitude() {
    return m_latitude;
  }
  
  
  public double getLongitude() {
    return m_longitude;
  }
  
  
  public String getUnixTime() {
    return m_unixtime;
  }

  public SightingState getState() {
    return m_state;
  }
}
