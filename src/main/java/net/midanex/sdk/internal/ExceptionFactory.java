/*
 * Builds runtime exceptions with a message and then rewrites their stack traces, replacing every
 * frame whose class name contains the internal package with an anonymous frame. The public factory
 * methods differ only in the exception type; each hands its new exception to scrubStackTrace
 * before returning it.
 */
package net.midanex.sdk.internal;

/**
 * A {@link RuntimeException RuntimeException's} factory that scrubs the stack traces of the
 * given exceptions.
 */
public final class ExceptionFactory {

  public static NullPointerException nullPointer(final String message) {
    // The trace is filled in here at construction, so this factory's own frame is among those that
    // get replaced.
    final NullPointerException exception = new NullPointerException(message);
    scrubStackTrace(exception);
    return exception;
  }

  public static IllegalArgumentException illegalArgument(final String message) {
    final IllegalArgumentException exception = new IllegalArgumentException(message);
    scrubStackTrace(exception);
    return exception;
  }

  public static IllegalStateException illegalState(final String message) {
    final IllegalStateException exception = new IllegalStateException(message);
    scrubStackTrace(exception);
    return exception;
  }

  public static RuntimeException runtime(final String message) {
    final RuntimeException exception = new RuntimeException(message);
    scrubStackTrace(exception);
    return exception;
  }

  // Replaces every stack frame from the internal package with a placeholder frame.
  private static void scrubStackTrace(final RuntimeException exception) {
    // getStackTrace returns a copy of the trace, so the edits below only take effect through
    // setStackTrace at the end.
    final StackTraceElement[] stackTraceElements = exception.getStackTrace();
    if (stackTraceElements == null) {
      return;
    }
    for (int i = 0; i < stackTraceElements.length; i += 1) {
      if (stackTraceElements[i].getClassName().contains("net.midanex.sdk.internal")) {
        // Frames are replaced, not removed, so the trace keeps its depth; the new frame has no
        // file name and line -1.
        stackTraceElements[i] = new StackTraceElement("****", "****", null, -1);
      }
    }
    exception.setStackTrace(stackTraceElements);
  }

}
