/*
 * Adds rows to the diagnostic status: the five pool settings read from the connection provider
 * service, then one row for each provider giving its port type's class name and its stats
 * snapshot.
 */
package org.eclipse.scout.jaxws.service.internal;

import java.util.List;

import org.eclipse.scout.jaxws.service.JaxWsConnectionProvider;
import org.eclipse.scout.jaxws.service.JaxWsConnectionProviderService;
import org.eclipse.scout.rt.server.admin.diagnostic.IDiagnostic;

/**
 * Status of the connection provider service on the diagnostics page: its configuration and the
 * figures of each provider.
 */
public class JaxWsConnectionProviderDiagnostic implements IDiagnostic {

  private final JaxWsConnectionProviderService m_service;

  public JaxWsConnectionProviderDiagnostic(JaxWsConnectionProviderService service) {
    m_service = service;
  }

  @Override
  public void addDiagnosticStatus(List<String> rows) {
    rows.add("maxPoolSizePerSession: " + m_service.getMaxPoolSizePerSession());
    rows.add("maxPoolSizeOverAll: " + m_service.getMaxPoolSizeOverAll());
    rows.add("connectionMaxAge [ms]: " + m_service.getConnectionMaxAge());
    rows.add("connectionMaxAgeOfLastConnectionPerSession [ms]: " + m_service.getConnectionMaxAgeOfLastConnectionPerSession());
    rows.add("statementBusyTimeout [ms]: " + m_service.getStatementBusyTimeout());
    for (JaxWsConnectionProvider provider : m_service.getAllConnectionProviders()) {
      // Gives a row such as "...Echo: connections=1 closePending=0 leases=1 releases=1", where
      // leases and releases count since the provider's last resetDeltas.
      rows.add(provider.getPortTypeClazz().getName() + ": " + provider.getStats().newStateSnapshot());
    }
  }
}
