/*
 * Holds one HTTP result: the body text and the status code. A new object starts with an empty body
 * and status 200 until the setters replace them.
 */
package com.dorrovio.porokello.activity.asyncTask;

import java.net.HttpURLConnection;

public class ResponseObject
{
    private String m_jsonStr;
    private int m_responseValue;

    public ResponseObject()
    {
        m_jsonStr = "";
        m_responseValue = HttpURLConnection.HTTP_OK;
    }

    public void setJsonString(String value)
    {
        m_jsonStr = value;
    }

    public void setResponseValue(int value)
    {
        m_responseValue = value;
    }

    public String getJsonString()
    {
        return m_jsonStr;
    }

    public int getResponseValue()
    {
        return m_responseValue;
    }
}
