package com.ixnotec.speechanywhere.internal;

import org.apache.http.HttpEntity;

/**
 * Container for a given web service POST HTTP response.
 * Provides access to the server response in the form of an HTTP entity stream.
 * 
 */
public class WebServiceResponse {

  public WebServiceResponseType type;
  public HttpEntity entity; // server response, should be an XML payload
  
  public WebServiceResponse(WebServiceResponseType type, HttpEntity entity) {
    this.type = type;
    this.entity = entity;
  }

  /**
   * Close the HTTP entity stream.
   */
  public void close() {
    // Failures from getContent or close are logged and swallowed, so this method never throws.
    try {
      entity.getContent().close() ;
    } catch (Exception e) {
      e.printStackTrace();
        Logger.w("WebClient", "close:"+e.toString(), getClass().getSimpleName(), "close", 374);
    }
  }
  
  
}
