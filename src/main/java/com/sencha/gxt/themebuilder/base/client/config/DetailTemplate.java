package com.sencha.gxt.themebuilder.base.client.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a details method whose value is joined from other details rather than configured: each
 * {name} of the template becomes a call to name(), and the text around it stays as it is.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DetailTemplate {
  String value();
}
