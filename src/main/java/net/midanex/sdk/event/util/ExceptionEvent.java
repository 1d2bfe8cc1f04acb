package net.midanex.sdk.event.util;

import java.lang.reflect.Method;

/**
 * Wraps an exception thrown by a subscriber method while handling an event, together with the
 * event, the method and the object containing the method.
 *
 * @param <Ex> an Exception class
 * @param <Ev> a type of event
 */
public final class ExceptionEvent<Ex extends Exception, Ev>{
  /**
   * All four fields are stored without null checks.
   */
  private final Ex exception;
  private final Ev event;
  private final Method method;
  private final Object target;


  /**
   * Create a new {@link net.midanex.sdk.event.util.ExceptionEvent} based on the provided
   * {@link java.lang.Exception}, {@link java.lang.Object event}, {@link java.lang.reflect.Method event listener
   * method}, and event target {@link java.lang.Object}.
   *
   * @param ex     the Exception thrown by the identified subscriber method while handling the
   *               identified event
   * @param event  the invoked event
   * @param method the method that threw the exception
   * @param target the object containing the method
   */
  public ExceptionEvent(final Ex ex, final Ev event, final Method method, final Object target) {
    // The generic Ex keeps the exact exception type for callers, with no casting needed.
    this.exception = ex;
    this.event = event;
    this.method = method;
    this.target = target;
  }

  public Ex exception() {
    return this.exception;
  }

  public Ev event() {
    return this.event;
  }

  public Method method() {
    return this.method;
  }

  public Object target() {
    return this.target;
  }


  @Override
  public String toString() {
    return "ExceptionEvent{" +
           "exception=" + this.exception +
           ", event=" + this.event +
           ", method=" + this.method.toGenericString() +
           ", target=" + this.target +
           '}';
  }

}
