package org.springframework.tsf.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;
import org.springframework.tsf.core.config.TsfScheduleConfiguration;

/**
 * Stand-in for the platform's annotation that switches on the running of @TsfScheduled methods.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Import(TsfScheduleConfiguration.class)
public @interface EnableTsfScheduling {
}
