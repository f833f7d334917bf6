package com.lx.utils.web.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Access rules of a controller class or method. One on the method overrides one on the class.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface Auth {

    /**
     * false: open to anonymous callers.
     */
    boolean value() default true;

    /**
     * The name of a property whose value is a regex that the client IP must match.
     */
    String ipWhiteListRegexApplicationKey() default "";

    /**
     * A regex that the logged-in user's type must match.
     */
    String allowUserTypeRegex() default "";

    /**
     * "N/S": at most N calls of one user on one URL within S seconds.
     */
    String callNumberByUser() default "";
}
