/* Stand-in for the host runtime's ordering annotation. */
package org.eclipse.scout.commons.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Order {
  double value();
}
