/*
 * Stand-in for the host's diagnostics page, which can't be had here: keeps the registered
 * providers and gathers their status rows in the page's place.
 */
package org.eclipse.scout.rt.server.admin.diagnostic;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DiagnosticFactory {

  private static final List<IDiagnostic> PROVIDERS = new CopyOnWriteArrayList<IDiagnostic>();

  public static void addDiagnosticStatusProvider(IDiagnostic provider) {
    PROVIDERS.add(provider);
  }

  public static void removeDiagnosticStatusProvider(IDiagnostic provider) {
    PROVIDERS.remove(provider);
  }

  public static String getDiagnosticStatus() {
    List<String> rows = new ArrayList<String>();
    for (IDiagnostic provider : PROVIDERS) {
      provider.addDiagnosticStatus(rows);
    }
    return String.join("\n", rows);
  }
}
