package net.midanex.sdk.event;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.midanex.sdk.event.util.DeadEvent;
import net.midanex.sdk.event.util.ExceptionEvent;
import net.midanex.sdk.util.Logger;
import net.midanex.sdk.util.Pools;

/**
 * MINI EventBus.
 *
 * <h3>Register</h3>
 *
 * <p>Creates a binding between the events of the passed objects and the annotated {@code @Event}
 * methods, so whenever an event of that class is {@link #post(Object)}ed, the proper listeners will
 * be invoked with the event payload.
 *
 * <p>For example, you have the following simple event `Event a` listener `Object obj`:
 *
 * <pre>
 *   class Event {...}
 *
 *   class Object {
 *      ...
 *
 *     &#64;Event
 *     public void onEvent(final Event event) {}
 *   }
 *
 *   // Register the object into the bus so the events listened can be handled...
 *   eventBus.register(obj);
 * </pre>
 *
 * <p>Remember to {@link #unregister(Object)} listeners when they no longer need to receive
 * updates. Methods annotated `@Event` must be public, take exactly one concrete parameter and
 * return void or boolean. They are invoked on the main or background thread, as selected by
 * {@link Event#thread()}.
 *
 * <h3>Unregister</h3>
 *
 * Unregisters all subscribing methods of a listener from this EventBus. Unregistering a listener
 * that is not registered only logs a warning.
 *
 * <h3>Post</h3>
 *
 * Posts an {@code event} to all registered subscriber methods. An event without subscribers is
 * wrapped into a {@link DeadEvent}; an exception thrown by a subscriber is posted as an
 * {@link ExceptionEvent}.
 *
 * <h3>Clear</h3>
 *
 * Removes pending invocations and all the {@link #listeners()}, their annotated methods and the
 * targets mapping.
 */
@SuppressWarnings("unused")
public final class EventBus {

  private static final Logger log = Logger.get(Logger.Internal.EVENT_BUS);

  // The global cache of annotated methods by class...
  private static final Map<Class<?>, Set<Method>> cache =
      Collections.synchronizedMap(new HashMap<Class<?>, Set<Method>>());

  // The registered listeners...
  private final Set<Object> listeners = Collections.synchronizedSet(new HashSet<>());
  /**
   * Keyed by listener instance, so unequal but equal()-equivalent listeners share an entry.
   */
  private final Map<Object, Set<Method>> methods =
      Collections.synchronizedMap(new HashMap<Object, Set<Method>>());

  // The targets registered for each event type
  private final Map<Class<?>, Set<MethodCall>> mapOfTargets =
      Collections.synchronizedMap(new HashMap<Class<?>, Set<MethodCall>>());

  // Handlers by thread...
  private final InvokeHandler handlerUi;
  private final InvokeHandler handlerBg;

  public EventBus() {
    this.handlerUi = newInvokeHandler(Event.Thread.MAIN);
    this.handlerBg = newInvokeHandler(Event.Thread.BACKGROUND);
  }

  public EventBus(final Looper loopUi) {
    this.handlerUi = new InvokeHandler(loopUi);
    this.handlerBg = newInvokeHandler(Event.Thread.BACKGROUND);
  }

  public EventBus(final Looper loopUi, final Looper loopBg) {
    this.handlerUi = new InvokeHandler(loopUi);
    this.handlerBg = new InvokeHandler(loopBg);
  }

  private InvokeHandler newInvokeHandler(final Event.Thread thread) {
    switch (thread) {
      case BACKGROUND:
        // Each bus built this way starts its own background thread. Nothing here quits it.
        final HandlerThread background = new HandlerThread("event-bus-bg");
        background.start();
        return new InvokeHandler(background.getLooper());
      case MAIN:
      default:
        return new InvokeHandler(Looper.getMainLooper()); // Defaults to main-thread
    }
  }

  /**
   * Registers all {@link Method} annotated with {@link Event}.
   *
   * <p>For example:
   *
   * <pre>
   * class Foo {
   *
   *     // Registering an instance of this class adds it to the listeners and maps
   *     // TimeOutEvent.class to this method in `mapOfTargets`
   *     &#64;Event
   *     public void on(TimeOutEvent event) {
   *         ...
   *     }
   *
   * }
   * </pre>
   *
   * @param listener The object whose methods annotated with {@link Event} are registered.
   * @see #getAnnotatedMethodsOf(Object)
   * @see #targets(Class)
   * @see #listeners()
   */
  public synchronized <T> void register(final T listener) {
    // Pre-checks
    if (listener == null) {
      throw new NullPointerException("[listener] must not be null");
    }

    // Checks if the provided listener is already
    // registered for the EventBus
    final StringBuilder out = logRegistering(listener, true);
    // Membership uses equals() and hashCode() of the listener, so an equal second instance is
    // treated as already registered.
    if (listeners.contains(listener)) {
      if (log.w()) {
        logListenerIgnored(out, "already registered");
        log.w(out.toString());
      }
      // If this is already a registered listener do not
      // override the binding...
      return;
    }

    // All is clear to find and bind the
    // listener methods...
    final Set<Method> cached = getAnnotatedMethodsOf(listener);

    // Add the object as a known listener of this bus...
    listeners.add(listener);

    // Add all the methods for this listener
    methods.put(listener, cached);

    // Register the listener methods as targets of their events...
    int count = 0;
    final int size = cached.size();
    for (final Method method : cached) {
      // Get the parameter type (the event subscribed...)
      final Class<?> parameter = method.getParameterTypes()[0];
      // Print some debug info for this method...
      if (log.d()) logRegisteredMethod(out, ++count == size, method, parameter);
      // Add the current listener target method to the mapping...
      addTarget(parameter, listener, method);
    }

    // Log verbose debug information
    if (log.d()) {
      logRegisteredListenerFoot(out, cached);
      log.d(out.toString());
    }
  }

  /**
   * Unregisters all {@link Method} annotated with {@link Event}.
   *
   * <p>For example:
   *
   * <pre>
   * // From outside this class (for a field mListener of this instance):
   * mEventBus.unregister(mListener);
   * </pre>
   *
   * @param listener The Object to unregister its methods annotated with {@link Event}.
   * @see #getAnnotatedMethodsOf(Object)
   * @see #targets(Class)
   * @see #listeners()
   */
  public synchronized <T> void unregister(final T listener) {
    // Pre-checks
    if (listener == null) {
      throw new NullPointerException("[listener] must not be null");
    }

    // Checks if the provided listener is
    // registered for the EventBus
    final StringBuilder out = logRegistering(listener, false);
    if (!listeners.contains(listener)) {
      if (log.w()) {
        logListenerIgnored(out, "not registered yet");
        log.w(out.toString());
      }
      // If this is not a registered listener do not
      // do anything...
      return;
    }

    // All is clear to find and un-bind the
    // listener methods...
    final Set<Method> cached = getAnnotatedMethodsOf(listener);

    // Remove the object from group of known listener of this bus...
    listeners.remove(listener);
    methods.remove(listener);

    // Un-register the listener methods as targets of their events...
    int count = 0;
    final int size = cached.size();
    for (final Method method : cached) {
      // Get the parameter type (the event subscribed...)
      final Class<?> parameter = method.getParameterTypes()[0];
      // Print some debug info for this method...
      if (log.d()) logRegisteredMethod(out, ++count == size, method, parameter);
      // Remove the current listener target method from the mapping...
      removeTarget(parameter, listener, method);
    }

    // Log verbose information log...
    if (log.d()) {
      logRegisteredListenerFoot(out, cached);
      log.d(out.toString());
    }
  }

  /**
   * Finds the targets for the provided `event` and posts the event to the registered
   * subscriber(s).
   *
   * <p>If none has subscribed, the event is posted as a {@link DeadEvent} when a {@link DeadEvent}
   * subscriber exists.
   *
   * @see #register(Object)
   * @see #unregister(Object)
   */
  @SuppressWarnings({"Convert2Diamond", "SuspiciousMethodCalls"})
  public synchronized <T> void post(final T event) {
    if (event == null) {
      throw new NullPointerException("[event] must not be null");
    }

    // Do not allow posting abstract classes as events...
    Class<?> eventType = event.getClass();
    // Rejects abstract runtime types to match the rule that @Event parameters are concrete.
    // Dispatch is by exact class, so listeners of a superclass are not invoked.
    if (Modifier.isAbstract(eventType.getModifiers())) {
      throw new IllegalArgumentException("[event] must be a concrete subclass of Event");
    }
    eventType.getName();

    // Build the debug output only when debug logging is enabled
    final StringBuilder out = log.d() ? logPosting(event) : null;

    // Creates and stores an empty set for types never subscribed, so posting unknown types grows
    // mapOfTargets.
    Set<MethodCall> calls = findTargets(eventType);
    // Other code reaches this set under its own lock (addTarget/removeTarget), so iteration here
    // holds the same lock.
    synchronized (calls) {

      // Checks if there are any listeners registered to receive the `event`...
      if (calls.isEmpty()) {

        // Handle dead events.
        if (event instanceof DeadEvent) {
          if (out != null) {
            logDeadEvent(out, "Dead event ignored!");
            log.d(out.toString());
          }
        } else if (event instanceof ExceptionEvent
            && (((ExceptionEvent<?, ?>) event).event() instanceof DeadEvent)) {
          if (out != null) {
            logDeadEvent(out, "Dead event Exception thrown!");
            log.d(out.toString());
          }
        } else {
          if (out != null) {
            logDeadEvent(out, "Dead event detected!");
            log.d(out.toString());
          }

          // Post a dead event only if a listener for it exists...
          calls = findTargets(DeadEvent.class);
          // Re-entrant post under the held locks. It returns quickly because it only queues
          // messages.
          if (!calls.isEmpty()) post(new DeadEvent<>(event));
        }

        // Dead events has been handled, nothing more to do...
        return;
      }

      // Loop all the targets for the current event...
      int count = 0;
      final int size = calls.size();
      for (final MethodCall call : calls) {
        // Output all the callable targets for the
        // event before they get enqueued...
        if (out != null) logCallableMethod(out, ++count == size, call);

        // Now send the event, encapsulated by a Wrapper
        // object carrying the target and the posting time
        final Message message = Message.obtain();
        // Asynchronous messages are not held back by sync barriers on the looper. The API only
        // exists from LOLLIPOP_MR1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
          message.setAsynchronous(true);
        message.obj = Wrapper.obtain(call, event);

        switch (call.thread) {
          case BACKGROUND:
            message.setTarget(handlerBg);
            break;
          // Any thread value other than BACKGROUND goes to the UI handler.
          default:
            message.setTarget(handlerUi);
            break;
        }
        message.sendToTarget();
      }
    }

    // Enqueue the final output log entry
    if (out != null) log.d(out.toString());
  }

  /**
   * Removes pending invocations, all the listeners and their target mappings. The class-level
   * cache of annotated methods is kept.
   */
  public synchronized void clear() {
    // Dropping queued messages also drops their Wrappers without recycle(), so they never return
    // to the pool.
    handlerUi.removeCallbacksAndMessages(null);
    handlerBg.removeCallbacksAndMessages(null);
    listeners.clear();
    methods.clear();
    mapOfTargets.clear();
  }

  /**
   * Find all the methods, annotated by an {@link Event} annotation, for the passed listener
   * instance.
   *
   * <p>The IllegalArgumentException will be thrown in case one of the following appears:
   *
   * <ul>
   *   <li>Method has no arguments
   *   <li>Method has more than one argument
   *   <li>Method argument is abstract class
   *   <li>Method is not public
   *   <li>Method return type is neither void nor boolean
   * </ul>
   *
   * The result is stored into an internal cache for avoiding the slow reflection methods iterations
   * for all subsequents requests.
   *
   * @param listener The instance to find the annotated methods.
   * @return A collection of event handlers, cached where possible.
   * @throws IllegalArgumentException An annotated method breaks one of the rules above.
   * @see #register(Object)
   */
  private static synchronized Set<Method> getAnnotatedMethodsOf(final Object listener)
      throws IllegalArgumentException {

    Set<Method> cachedMethods;
    final Class<?> cls = listener.getClass();
    // The class is the cache key. A class with a bad annotated method throws here every time,
    // since nothing is cached for it.
    if ((cachedMethods = cache.get(cls)) != null) return cachedMethods;

    cachedMethods = Collections.synchronizedSet(new HashSet<Method>());

    // getMethods() lists only public methods, inherited ones included. Bridge methods are skipped
    // so a generic override is not registered twice.
    for (final Method method : cls.getMethods()) {
      if (!method.isAnnotationPresent(Event.class) || method.isBridge()) continue;
      // Method with annotations must own a single parameter
      // that represents the type of the event.
      final String method2String = method.toString();
      if (method.getParameterTypes().length != 1) {
        throw new IllegalArgumentException(
            "@Event methods must have exactly one argument: " + method2String);
      }
      // Do not allow abstract events for @Event methods...
      if (Modifier.isAbstract(method.getParameterTypes()[0].getModifiers())) {
        throw new IllegalArgumentException(
            "@Event methods parameter must be a concrete subclass of Event: "
                + method2String);
      }
      // Require public modifier...
      if (!Modifier.isPublic(method.getModifiers())) {
        throw new IllegalArgumentException("@Event methods must be declared as public: " + method2String);
      }
      // Return VOID or BOOLEAN are permitted
      if (!void.class.equals(method.getReturnType()) && !boolean.class.equals(method.getReturnType())) {
        // The message says void, yet boolean is also accepted; a returned value is ignored by
        // invoke().
        throw new IllegalArgumentException("@Event methods return type must be void: " + method2String);
      }
      // Annotation present...
      cachedMethods.add(method);
    }

    cache.put(cls, cachedMethods);
    return cachedMethods;
  }

  @SuppressWarnings("Convert2Diamond")
  private synchronized Set<MethodCall> findTargets(final Class<?> type) {
    Set<MethodCall> target = mapOfTargets.get(type);
    if (target == null) {
      target = new LinkedHashSet<MethodCall>();
      mapOfTargets.put(type, target);
    }
    return target;
  }

  private synchronized void addTarget(final Class<?> eventType, final Object listener, final Method method) {
    final Set<MethodCall> target = findTargets(eventType);
    synchronized (target) {
      target.add(new MethodCall(listener, method));
    }
  }

  private synchronized void removeTarget(final Class<?> eventType, final Object listener, final Method method) {
    final Set<MethodCall> target = findTargets(eventType);
    synchronized (target) {
      // Removal relies on MethodCall.equals, which needs the stored listener still reachable. The
      // passed listener keeps it so.
      target.remove(new MethodCall(listener, method));
    }
  }

  public synchronized Set<Object> listeners() {
    // A read-only view of the live set, not a snapshot. Iterating it still needs a lock on the
    // set.
    return Collections.unmodifiableSet(listeners);
  }

  public synchronized Set<MethodCall> targets(final Class<?> eventType) {
    return Collections.unmodifiableSet(findTargets(eventType));
  }

  public synchronized Set<Method> methods(final Object listener) {
    Set<Method> methods = this.methods.get(listener);
    return Collections.unmodifiableSet(methods != null ? methods : Collections.<Method>emptySet());
  }

  // -------------------------------------------------------------------------------
  //                                      LOG & DEBUG
  // -------------------------------------------------------------------------------

  // Box-drawing characters used to render the debug trees.
  private static final char CHAR_LINE_HEIGHT = '\u2500'; // ─
  private static final char CHAR_TEE = '\u251C'; // ├
  private static final char CHAR_ANGLE = '\u2514'; // └
  private static final char CHAR_LINE_WIDTH = '\u250C'; // ┌

  private static StringBuilder logRegistering(final Object listener, final boolean isRegistering) {
    return new StringBuilder(String.valueOf(CHAR_LINE_WIDTH))
        .append(CHAR_LINE_HEIGHT)
        .append(isRegistering ? "register(" : "unregister(")
        .append(listener.toString())
        .append(")");
  }

  private static void logRegisteredListenerFoot(final StringBuilder out, final Set<Method> annotatedMethods) {
    if (annotatedMethods.isEmpty()) logAppendNoMethod(out);
  }

  private static StringBuilder logPosting(final Object event) {
    StringBuilder out =
        new StringBuilder(String.valueOf(CHAR_LINE_WIDTH)) // ┌
            .append(CHAR_LINE_HEIGHT) // ─
            .append("post(")
            .append(event.getClass().getName());
    if (event instanceof DeadEvent) {
      final Object e = ((DeadEvent) event).event();
      out.append("<").append(e.getClass().getName()).append("@").append(Integer.toHexString(e.hashCode())).append(">");
    }
    return out.append("@").append(Integer.toHexString(event.hashCode())).append(')');
  }

  private static void logListenerIgnored(StringBuilder out, final String status) {
    out.append('\n') // New line
        .append(CHAR_ANGLE) // └
        .append(CHAR_LINE_HEIGHT) // ─
        .append(CHAR_LINE_HEIGHT) // ─
        .append(status);
  }

  private static void logRegisteredMethod(final StringBuilder out, final boolean isLast, final Method method,
      final Class<?> eventClass) {
    out.append('\n') // New line
        .append(isLast ? CHAR_ANGLE : CHAR_TEE) // Last: └── | Others: ├──
        .append(CHAR_LINE_HEIGHT)
        .append(CHAR_LINE_HEIGHT)
        .append(method.getName()) // The method name.
        .append('(')
        .append(eventClass.getName()) // The parameter type name, the event class.
        .append(')');
  }

  private static void logCallableMethod(final StringBuilder out, final boolean isLast, final MethodCall call) {
    final Object o = call.reference.get();
    out.append('\n') // New line
        .append(isLast ? CHAR_ANGLE : CHAR_TEE) // Last: └── | Others: ├──
        .append(CHAR_LINE_HEIGHT)
        .append(CHAR_LINE_HEIGHT)
        .append(o != null ? o.getClass().getSimpleName() : "null") // Class
        .append(".")
        .append(call.method.getName()) // The target method to be called.
        .append("()");
  }

  private static void logAppendNoMethod(final StringBuilder out) {
    out.append('\n') // New line
        .append(CHAR_ANGLE)
        .append(CHAR_LINE_HEIGHT)
        .append(CHAR_LINE_HEIGHT)
        .append("No @Event annotated method found");
  }

  private static void logDeadEvent(final StringBuilder out, final String status) {
    out.append('\n') // New line
        .append(CHAR_ANGLE)
        .append(CHAR_LINE_HEIGHT)
        .append(status);
  }

  private String logMethodInvoke(final Wrapper wrapper, final MethodCall call, final Object event) {
    final Object o = call.reference.get();
    return String.format(
        Locale.getDefault(),
        "✉→ %s.%s(%s@%s) [%s] [%dms]",
        o != null ? o.getClass().getSimpleName() : "null",
        call.method.getName(),
        event.getClass().getSimpleName(),
        Integer.toHexString(event.hashCode()),
        call.thread,
        SystemClock.elapsedRealtime() - wrapper.timestamp);
  }

  // -------------------------------------------------------------------------------
  //                                   INVOKE HANDLER
  // -------------------------------------------------------------------------------

  private final class InvokeHandler extends Handler {

    private InvokeHandler(Looper loop) {
      super(loop);
    }

    @Override
    public void handleMessage(final Message msg) {
      // Non-Wrapper messages are ignored. A Wrapper is recycled right after its single invocation.
      super.handleMessage(msg);
      if (msg.obj instanceof Wrapper) {
        final Wrapper wrapper = (Wrapper) msg.obj;
        invoke(wrapper);
        wrapper.recycle();
      }
    }

    private void invoke(final Wrapper wrapper) {
      // Invoke the event's target method...
      final Object e = wrapper.event;
      final MethodCall call = wrapper.call;
      if (e == null || call == null) return;

      // Log...
      if (log.d()) {
        log.d(EventBus.this.logMethodInvoke(wrapper, call, e));
      }

      // Reflection wraps listener exceptions in InvocationTargetException, so getCause() below
      // logs the original throwable.
      try {
        call.invoke(e);
      } catch (final Exception ex) {
        log.e("Exception detected while invoking the Event receiver method!", ex.getCause());
        // Skipped for a failing ExceptionEvent listener, which would otherwise report its own
        // failure forever.
        if (e instanceof ExceptionEvent) {
          // Do not post an ExceptionEvent for a failing ExceptionEvent listener
          log.i("ExceptionEvent throws an Error, do not re-create an ExceptionEvent...");
        } else {
          // Post the exception caused by the @Event method
          // to notify all listeners...
          EventBus.this.post(new ExceptionEvent<>(ex, e, call.method, call.reference.get()));
        }
      }
    }
  }

  // -------------------------------------------------------------------------------
  //                                      CLASSES
  // -------------------------------------------------------------------------------

  private static final class Wrapper {

    /**
     * Keeps at most 20 idle Wrappers. Beyond that, obtain() allocates new ones and extra releases
     * are dropped by the pool.
     */
    private static final Pools.SynchronizedPool<Wrapper> POOL = new Pools.SynchronizedPool<>(20);

    private MethodCall call;
    private Object event;
    private long timestamp;

    private Wrapper(final MethodCall call, final Object event, final long timestamp) {
      this.call = call;
      this.event = event;
      this.timestamp = timestamp;
    }

    static Wrapper obtain(final MethodCall call, final Object event) {
      final long timestamp = SystemClock.elapsedRealtime();
      Wrapper wrapper = POOL.acquire();
      if (wrapper != null) {
        wrapper.call = call;
        wrapper.event = event;
        wrapper.timestamp = timestamp;
        return wrapper;
      }
      return new Wrapper(call, event, timestamp);
    }

    /** Cleared before it is released, so a thread that acquires it next keeps the fields it sets. */
    void recycle() {
      call = null;
      event = null;
      timestamp = 0L;
      POOL.release(this);
    }
  }

  /** An `@Event` method bound to a weakly referenced target. */
  private static final class MethodCall {

    // Weak-reference to the listener object...
    private final WeakReference<Object> reference;
    // The Method to invoke...
    private final Method method;
    private final Event.Thread thread;
    // Precomputed hash code
    private final int hashCode;

    MethodCall(final Object target, final Method method) {
      this.reference = new WeakReference<>(target);
      this.method = method;
      this.thread = method.getAnnotation(Event.class).thread();
      this.hashCode = ((target.hashCode() * 31) + method.hashCode()) * 31 + thread.hashCode();
    }

    @Override
    public boolean equals(final Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      MethodCall that = (MethodCall) o;

      final Object target = this.reference.get();
      // A MethodCall whose target was collected equals nothing except itself. Removal after
      // collection then fails, and the entry stays in its set.
      return target != null
          && target.equals(that.reference.get())
          && method.equals(that.method)
          && this.thread == that.thread;
    }

    @Override
    public int hashCode() {
      return hashCode;
    }

    void invoke(final Object event)
        throws InvocationTargetException, IllegalAccessException {
      // Retrieves and checks the target...
      final Object target = reference.get();
      // A target collected before delivery is logged and skipped, with no ExceptionEvent.
      if (target == null) {
        log.e("Unable to invoke [%s], the target was GC'ed...", method.toGenericString());
        return;
      }

      this.method.invoke(target, event);
    }
  }
}
