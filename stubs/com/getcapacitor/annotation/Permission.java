/*
 * Stand-in for Capacitor's Permission annotation (com.getcapacitor.annotation): Android
 * permissions grouped under an alias.
 */
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Permission {
  String[] strings() default {};

  String alias() default "";
}
