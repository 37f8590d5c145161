package com.sencha.gxt.themebuilder.base.client.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a configured details value: the value that a sample configuration gives it, in the
 * configuration syntax, and the comment written above it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface TypeDetails {
  String sampleValue();

  String comment() default "";
}
