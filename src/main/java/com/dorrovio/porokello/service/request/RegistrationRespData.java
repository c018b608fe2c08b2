/*
 * Plain holder for the versions read from a registration reply. The Android version stays null and
 * the message version stays 0 until set.
 */
package com.dorrovio.porokello.service.request;

public class RegistrationRespData {
  private String m_androidVersion;
  private int m_messageVersion;
  

  public  RegistrationRespData() {
  }


  public void setAndroidVersion(String a_version) { m_androidVersion = a_version; }
  public void setMessageVersion(int a_version) { m_messageVersion = a_version; }

  public String getAndroidVersion() { return m_androidVersion; }
  public int getMessageVersion() { return m_messageVersion; }
}
