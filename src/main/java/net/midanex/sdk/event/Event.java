package net.midanex.sdk.event;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method as an `Event`'s listener/consumer. The method must be public and have a single
 * parameter, the type of the event it receives.
 *
 * <pre>
 * class Foo {
 *
 *     ...
 *
 *     &#64;Event
 *     public void onBar(BarEvent event) {
 *         ...
 *     }
 *
 * }
 *
 * ...
 *
 * eventBus.register(foo);
 * </pre>
 *
 * {@link #thread()} selects the thread the method is invoked on.
 */
@SuppressWarnings("WeakerAccess")
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Event {

  /**
   * MAIN runs the listener on the bus's UI looper; BACKGROUND runs it on the bus's background
   * looper.
   */
  Thread thread() default Thread.MAIN;

  enum Thread {
    MAIN,
    BACKGROUND
  }
}
