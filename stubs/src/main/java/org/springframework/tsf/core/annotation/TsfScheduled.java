package org.springframework.tsf.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the platform's scheduling annotation: TsfScheduleConfiguration runs the annotated
 * bean method after initialDelay ms, then fixedDelay ms after the end of each run.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface TsfScheduled {

    long initialDelay() default 0;

    long fixedDelay();
}
