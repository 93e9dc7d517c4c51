package com.ixnotec.speechanywhere.internal;

/**
 * Status code of a web service response from the server.
 * The values other than OK are also matched, ignoring case, against the
 * reason phrase of an HTTP error response.
 *
 */
public enum WebServiceResponseType {
  OK,
  NETWORK_ERROR, 
  COMMUNICATION_ERROR,
  INTERRUPTED, 
  BAD_SERVER_VERSION,
  CONNECTION_BROKEN, 
  NO_VUI_FORM_OPEN,
  INVALID_BASE64_STRING,
  USER_ID_IS_EMPTY,
  INVALID_CONNECTION_INFO,
  /**
   * The event fetcher treats this value as final: it stops polling without forwarding an error
   * event.
   */
  INVALID_SESSION_ID, 
  APPLICATION_NAME_IS_EMPTY,
  VERSION_NOT_SUPPORTED,
  ERROR_OPEN_SESSION,
  INVALID_ON_PREMISE_MODE,
  INVALID_PARTNER_GUID,
  INVALID_LICENSE_GUID,
  USER_NOT_LICENSED,
  LICENSE_EXPIRED;

}
