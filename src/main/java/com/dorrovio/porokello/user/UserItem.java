/*
 * Holds one user's email, password, phone and confirmed flag; the strings start empty rather than
 * null.
 */
package com.dorrovio.porokello.user;

public class UserItem {
    public String m_email;
    public String m_password;
    public String m_phone;
    public boolean m_confirmed;

    public UserItem() {
        m_email = "";
        m_password = "";
        m_phone = "";
        m_confirmed = false;
    }
}
