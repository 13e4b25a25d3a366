package edu.valvatra.ccs.jbcd;

/**
 * This exception signals a serious problem with the class file to be instrumented.
 */
public class InstrumentationException extends Exception {

  /**
   * Constructs an instance of InstrumentationException with the specified detail message.
   * @param msg the detail message.
   */
  public InstrumentationException(String msg) {
    // Only the message is kept; callers rewrap it and do not carry the original cause.
    super(msg);
  }
}
