/*
 * Maps each listed networking exception class, by its fully qualified class name, to a numeric
 * return code in the 20101–20199 range and an integer weight. Callers read these values through
 * the getters. MiscCommunicationError is the fallback entry, and its name holds a description
 * rather than a class name.
 */
package com.minonia.mct.sdk.content.transfer;

/**
 * Enum for Network Exceptions with associated return code and weight
 */

public enum NetworkException {
  ConnectException("java.net.ConnectException", 20101, 5),
  NoRouteToHostException("java.net.NoRouteToHostException", 20102, 3),
  SocketException("java.net.SocketException", 20103, 4),
  SocketTimeoutException("java.net.SocketTimeoutException", 20104, 3),
  UnknownHostException("java.net.UnknownHostException", 20105, 3),
  UnknownServiceException("java.net.UnknownServiceException", 20110, 3),
  BindException("java.net.BindException", 20111, 5),
  HttpRetryException("java.net.HttpRetryException", 20112, 2),
  MalformedURLException("java.net.MalformedURLException", 20120, 5),
  PortUnreachableException("java.net.PortUnreachableException", 20121, 5),
  ProtocolException("java.net.ProtocolException", 20122, 5),
  SSLException("javax.net.ssl.SSLException", 20130, 2),
  SSLHandshakeException("javax.net.ssl.SSLHandshakeException", 20131, 2),
  SSLKeyException("javax.net.ssl.SSLKeyException", 20132, 5),
  SSLPeerUnverifiedException("javax.net.ssl.SSLPeerUnverifiedException", 20133, 5),
  SSLProtocolException("javax.net.ssl.SSLProtocolException", 20134, 5),
  MiscCommunicationError("unknown exception, assumed minor", 20199, 1);



  /**
   * Holds the qualified class name; unlike the built-in name(), which returns the constant's
   * identifier such as "ConnectException", getName returns the full string such as
   * "java.net.ConnectException".
   */
  private final String name;
  private final int retCode;
  private final int weight;

  private NetworkException(String name, int retCode, int weight){
    this.name =  name;
    this.retCode = retCode;
    this.weight = weight;
  }

  public String getName(){
    return(this.name);
  }

  public int getRetCode(){
    return(this.retCode);
  }

  public int getWeight(){
    return(this.weight);
  }

  /**
   * Joins the code and the name with one space, so ConnectException yields "20101
   * java.net.ConnectException".
   */
  public String getDescription(){
    return(this.retCode + " " + this.name);
  }
}
