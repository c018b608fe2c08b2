/*
 * Receives request messages on an Android Handler and hands each one to a low-priority worker
 * thread that reads the HTTP response and reports it to the request's listener. handleMessage
 * stores the connection, the listener and any error from the RequestMessage in handler fields, and
 * the worker then reads those fields. The worker gets the status code and opens the body stream,
 * falling back to the error stream. Only 200 and 201 count as success, and on failure the worker
 * collects reasons from the XML body. It then calls onRequestReady or onRequestError, closes the
 * stream and disconnects.
 */
package com.dorrovio.porokello.service.network;

import android.os.Handler;
import android.os.Message;

import com.dorrovio.porokello.ServiceSettings;
import com.dorrovio.porokello.service.xml.XmlParser;
import com.dorrovio.porokello.util.Logger;
import com.dorrovio.porokello.util.Switches;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class ResponseHandler extends Handler {
  
  private HttpURLConnection m_connection;
  private ListenerInterface m_listener;
  private List<String> m_reasons = new ArrayList<String>(3);


  @Override
  public void handleMessage (Message msg) {

    m_reasons.clear();
    // msg.obj is expected to be a RequestMessage. When it carries an error, no connection is taken
    // from it and the error becomes the first reason.
    final RequestMessage request = (RequestMessage) msg.obj;
    if (request.getError() != null) {
      m_reasons.add( request.getError() );
    } else {
      m_connection = request.getConnection();
    }

    m_listener = request.getListener();

    final Worker worker= new Worker();
    worker.setPriority(Thread.MIN_PRIORITY);
    worker.start();
  }



  // reads the response on its own thread and passes it to the listener
  private class Worker extends Thread {
    
    /**
     * Used as the reason when the body yields no reason tag. It is overwritten by the message of
     * any exception met while opening the body or reading the status.
     */
    private String m_internalReason= "Unknown network error!";
    private InputStream m_content;

    
    @Override
    public void run() {

      final LooperThread looper = new LooperThread();

      int responseCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
      int contentLength= 0;
      boolean ok= false;

      if (m_connection != null) {
        
        responseCode= getResponseCode();
        try {
          contentLength = m_connection.getContentLength();
          
          // HttpURLConnection.getInputStream throws an IOException for error statuses such as 404,
          // so the catch blocks and the finally fall back to the error stream whenever no content
          // stream was opened.
          m_content = new BufferedInputStream( m_connection.getInputStream() );
          if (m_content != null) {
          } else {
            m_content = new BufferedInputStream( m_connection.getErrorStream() );
          }
        } catch (IOException ie) {
          m_internalReason= "IOException " + ie.getLocalizedMessage();
          if (m_content == null) {
            m_content = new BufferedInputStream( m_connection.getErrorStream() );
          }
        } catch (Exception e) {
          m_internalReason= "Exception " + e.getLocalizedMessage();
          if (m_content == null) {
            m_content = new BufferedInputStream( m_connection.getErrorStream() );
          }
          
        } finally {
          // fall back to the error stream when no content stream was opened
          if (m_content == null) {
            m_content = new BufferedInputStream( m_connection.getErrorStream() );
          }
        }

        ok= (responseCode == HttpURLConnection.HTTP_OK
             || responseCode == HttpURLConnection.HTTP_CREATED);


      } else {
        responseCode= HttpURLConnection.HTTP_BAD_GATEWAY;
      }
      

      if (!ok) {
        handleBadHttpStatus(contentLength);
      }

      if (m_listener != null) {
        // A 200 or 201 is still reported as an error if reasons were collected, for example from a
        // request error. Trace with no connection: the code is 502, the length is 0, the body is
        // empty, the request error stays the only reason, and onRequestError(502, [error]) is
        // called.
        if (!ok || !m_reasons.isEmpty()) {
          m_listener.onRequestError( responseCode, m_reasons );
        } else {
          if (Switches.logNetTraffic()) {
            // copy the content so it can be both logged and passed on
            final byte[] content= duplicateBuffer(contentLength);
            final InputStream copy1Content= new ByteArrayInputStream(content);
            printResponse(copy1Content);
            
            final InputStream copy2Content= new ByteArrayInputStream(content);
            m_listener.onRequestReady( copy2Content );
          } else {
            // m_content is closed right after this call returns, so the listener must finish
            // reading it before returning.
            m_listener.onRequestReady( m_content );
          }
        }
      }

      if (m_content != null) {
        try {
          m_content.close();
        } catch (IOException ie) {
          Logger.warn( ie.getMessage() );
        }
        m_content= null;
      }

      if (m_connection != null) {
        m_connection.disconnect();
        m_connection = null;
      }

      looper.quitLooper();
      looper.loopLooper();
    }



    /**
     * Asks the connection for its status and returns -1 if both tries fail. As a side effect, when
     * the response has a LAST_MESSAGE_VERSION header, its first value is parsed as an int and
     * stored in ServiceSettings. An empty header list stores 0.
     */
    private int getResponseCode() {
      int responseCode;
      try {
        responseCode = m_connection.getResponseCode();
      } catch (IOException ie) {
        // retry once
        try {
          responseCode = m_connection.getResponseCode();
        } catch (IOException ise) {
          responseCode = -1;
          m_internalReason= "IOException " + ie.getLocalizedMessage();
        }
      }
      List<String> headerList = m_connection.getHeaderFields().get( "LAST_MESSAGE_VERSION" );
      if (headerList != null) {
        final int mess = headerList.isEmpty() ? 0 : Integer.valueOf( headerList.get(0) );
        ServiceSettings.setMessageVersionAvailable( mess );
      }
      
      return responseCode;
    }



    /**
     * Reads the whole body. If no reason was recorded yet, it parses reasons from the body as XML
     * and falls back to the worker's internal reason, so the list ends with at least one entry.
     * The body is logged in every case.
     */
    private void handleBadHttpStatus(int aContentLength) {

      byte[] content= duplicateBuffer(aContentLength);

      if (m_reasons.isEmpty()) {
        // jos tag "reason" sisaltyy xml:ään, kerrolle sen aina

        final XmlParser parser= new XmlParser( new ByteArrayInputStream(content) );
        m_reasons = parser.parseReasons();
        if( m_reasons.isEmpty() ) {
          m_reasons.add(m_internalReason);
        }
      }
      printResponse(new ByteArrayInputStream(content));
    }



    /**
     * Drains m_content byte by byte into a list, copies it into an array and closes the stream.
     * The content length only sizes the list: -1 (unknown) gives a capacity of 100, and the list
     * grows past that as needed. A read error keeps the bytes read so far, and a null stream
     * yields an empty array.
     */
    private byte[] duplicateBuffer(int aContentLength) {
      final int initialSize= aContentLength >= 0 ? aContentLength : 100;
      List<Byte> copyList= new ArrayList<Byte>(initialSize);

      try {
        if (m_content != null) {
          int val= m_content.read();
          while (val > -1) {
            copyList.add( (byte)val );
            val= m_content.read();
          }
        }
      } catch (IOException ie) {
        Logger.warn( "IOException"+ie.getMessage() );
      } finally {
        try {
          if (m_content != null) {
            m_content.close();
          }
        } catch (IOException ie) {
          Logger.warn( "IOException"+ie.getMessage() );
        }
      }

      final byte[] contentArray= new byte[copyList.size()];
      for (int idx=0; idx<copyList.size(); idx++) {
        contentArray[idx]= copyList.get(idx);
      }
      copyList.clear();
      return contentArray;
    }



    private void printResponse(InputStream a_printStream) {
      BufferedReader reader = null;
      try {
        reader = new BufferedReader( new InputStreamReader(a_printStream) );
        String line;
        line = reader.readLine();
        while (line != null) {
          Logger.log( line );
          line = reader.readLine();
        }
      } catch (IOException ie) {
        Logger.warn( "IOException" + ie.getMessage() );
      } finally {
        try {
          if (reader != null) {
            reader.close();
          }
        } catch (IOException ie) {
          Logger.warn( "IOException" + ie.getMessage() );
        }
      }
    }

  } // Worker

}
