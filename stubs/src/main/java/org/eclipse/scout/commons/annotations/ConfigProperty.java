/* Stand-in for the host runtime's marker of configurable properties. */
package org.eclipse.scout.commons.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ConfigProperty {
  String INTEGER = "INTEGER";
  String LONG = "LONG";

  String value();
}
