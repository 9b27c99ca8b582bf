/*
 * Keeps the message in its own field, and getMessage returns that field instead of the superclass
 * text.
 */
package com.esri.core.portal;

/**
 * An exception for portal problems.
 * 
 */
public class PortalException extends Exception {

  private static final long serialVersionUID = 1l;

  String message;

  protected PortalException() {
    super();
  }

  protected PortalException(String message) {
    super(message);
    this.message = message;
  }

  protected PortalException(String message, Throwable cause) {
    super(message, cause);
    this.message = message;
  }

  /**
   * Reads cause.getMessage(), so a null cause throws a NullPointerException.
   */
  protected PortalException(Throwable cause) {
    super(cause);
    this.message = cause.getMessage();
  }

  @Override
  public String getMessage() {
    return message;
  }
}
