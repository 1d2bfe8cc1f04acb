package com.lanmezo.universal.api;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.TimeUnit;

/**
 * Per-call timeouts on a Retrofit method, applied by TimeoutInterceptor. A negative value keeps the
 * client's timeout. The single-value annotations below are applied after this one.
 */
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Timeout {

    /**
     * A negative value, such as the -1 default, leaves the client's connect timeout unchanged.
     */
    int connect() default -1;

    int read() default -1;

    int write() default -1;

    /**
     * One unit for all three values of this annotation.
     */
    TimeUnit unit() default TimeUnit.MILLISECONDS;

    /**
     * When a method has both this and Timeout, this value overrides Timeout's connect value.
     */
    @Documented
    @Target(ElementType.METHOD)
    @Retention(RetentionPolicy.RUNTIME)
    @interface Connect {
        int value();

        TimeUnit unit() default TimeUnit.MILLISECONDS;
    }

    @Documented
    @Target(ElementType.METHOD)
    @Retention(RetentionPolicy.RUNTIME)
    @interface Read {
        int value();

        TimeUnit unit() default TimeUnit.MILLISECONDS;
    }

    @Documented
    @Target(ElementType.METHOD)
    @Retention(RetentionPolicy.RUNTIME)
    @interface Write {
        int value();

        TimeUnit unit() default TimeUnit.MILLISECONDS;
    }
}
