/* Stand-in for the host's diagnostics status provider. */
package org.eclipse.scout.rt.server.admin.diagnostic;

import java.util.List;

public interface IDiagnostic {
  void addDiagnosticStatus(List<String> rows);
}
