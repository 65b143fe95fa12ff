package org.eclipse.scout.jaxws.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.ws.Service;

import org.eclipse.scout.commons.StringUtility;
import org.eclipse.scout.commons.annotations.ConfigProperty;
import org.eclipse.scout.commons.annotations.Order;
import org.eclipse.scout.commons.logger.IScoutLogger;
import org.eclipse.scout.commons.logger.ScoutLogManager;
import org.eclipse.scout.jaxws.service.internal.JaxWsConnectionProviderDiagnostic;
import org.eclipse.scout.rt.server.admin.diagnostic.DiagnosticFactory;
import org.eclipse.scout.service.AbstractService;
import org.osgi.framework.ServiceRegistration;

/**
 * This service is responsible to manage open JaxWs Connections of any type and within a session.
 * <p>
 * A JaxWs connection is associated with a user session (ISession) and a port type.
 * <p>
 * Connections can be leased from and returned to the pool which is maintained by this service.
 * <p>
 * The pool manages a map of connections of a given port type for each session.
 * <p>
 * Depending on the configuration values, connections may be reused, cached or connections may be created within a
 * specified maxAge, statementBusyTimeout and connectionMaxAgeOfLastConnectionPerSession validity range.
 * <p>
 * Configuration parameter
 * <ul>
 * <li>{@link #getConfiguredMaxPoolSizePerSession()}</li>
 * <li>{@link #getConfiguredMaxPoolSizeOverAll()}</li>
 * <li>{@link #getConfiguredConnectionMaxAge()}</li>
 * <li>{@link #getConfiguredConnectionMaxAgeOfLastConnectionPerSession()}</li>
 * <li>{@link #getConfiguredStatementBusyTimeout()}</li>
 * </ul>
 */
public class JaxWsConnectionProviderService extends AbstractService implements IJaxWsConnectionProvider {

  private static final long serialVersionUID = 1L;
  private static final IScoutLogger LOG = ScoutLogManager.getLogger(JaxWsConnectionProvider.class);

  protected static final long MILLIS_PER_SECOND = 1000L;
  private static final boolean DIAGNOSTICS_EXIST;

  static {
    boolean diagnosticsExists = false;
    try {
      // Referencing the class is the probe; the flag decides whether diagnostics are registered
      // here and removed again in disposeServices.
      diagnosticsExists = StringUtility.hasText(DiagnosticFactory.class.getName());
    }
    catch (Throwable e) {
      // NOP
    }

    DIAGNOSTICS_EXIST = diagnosticsExists;
  }

  private final Map<IWebServiceClient<?>, JaxWsConnectionProvider> m_webServiceConnectionProviderMap = new HashMap<IWebServiceClient<?>, JaxWsConnectionProvider>();
  private Object m_webServiceConnectionProviderMapLock = new Object();

  // config properties
  private int m_maxPoolSizePerSession;
  private int m_maxPoolSizeOverAll;
  private long m_connectionMaxAge;
  private long m_connectionMaxAgeOfLastConnectionPerSession;
  private long m_statementBusyTimeout;

  private JaxWsConnectionProviderDiagnostic m_diagnostic;

  @Override
  public void initializeService(ServiceRegistration reg) {
    // Config is read before anything else so providers created afterwards copy the configured
    // values rather than zeros.
    initConfig();
    super.initializeService(reg);
    if (DIAGNOSTICS_EXIST) {
      m_diagnostic = new JaxWsConnectionProviderDiagnostic(this);
      DiagnosticFactory.addDiagnosticStatusProvider(m_diagnostic);
    }
  }

  @Override
  public <S extends Service, P> JaxWsConnectionProvider<S, P> getConnectionProvider(IWebServiceClient<S> webServiceClient, Class<? extends P> portTypeClazz) {
    synchronized (m_webServiceConnectionProviderMapLock) {
      JaxWsConnectionProvider<S, P> connectionProvider = m_webServiceConnectionProviderMap.get(webServiceClient);
      if (connectionProvider == null) {
        connectionProvider = new JaxWsConnectionProvider<S, P>(webServiceClient, portTypeClazz);
        // set config values
        connectionProvider.setMaxPoolSizePerSession(m_maxPoolSizePerSession);
        connectionProvider.setMaxPoolSizeOverAll(m_maxPoolSizeOverAll);
        connectionProvider.setConnectionMaxAge(m_connectionMaxAge);
        connectionProvider.setConnectionMaxAgeOfLastConnectionPerSession(m_connectionMaxAgeOfLastConnectionPerSession);
        connectionProvider.setStatementBusyTimeout(m_statementBusyTimeout);

        connectionProvider.startHousekeeping();
        m_webServiceConnectionProviderMap.put(webServiceClient, connectionProvider);
      }
      return connectionProvider;
    }
  }

  @Override
  public Collection<JaxWsConnectionProvider> getAllConnectionProviders() {
    // A read-only copy taken under the map's lock, so readers never race with additions or disposeServices.
    synchronized (m_webServiceConnectionProviderMapLock) {
      return Collections.unmodifiableCollection(new ArrayList<JaxWsConnectionProvider>(m_webServiceConnectionProviderMap.values()));
    }
  }

  protected void initConfig() {
    setMaxPoolSizePerSession(getConfiguredMaxPoolSizePerSession());
    setMaxPoolSizeOverAll(getConfiguredMaxPoolSizeOverAll());
    setConnectionMaxAge(getConfiguredConnectionMaxAge());
    setConnectionMaxAgeOfLastConnectionPerSession(getConfiguredConnectionMaxAgeOfLastConnectionPerSession());
    setStatementBusyTimeout(getConfiguredStatementBusyTimeout());
  }

  /**
   * Sizes are plain counts; only the age and timeout properties below are given in seconds.
   */
  @ConfigProperty(ConfigProperty.INTEGER)
  @Order(30)
  protected Integer getConfiguredMaxPoolSizePerSession() {
    return 5;
  }

  @ConfigProperty(ConfigProperty.INTEGER)
  @Order(40)
  protected Integer getConfiguredMaxPoolSizeOverAll() {
    return 5000;
  }

  @ConfigProperty(ConfigProperty.LONG)
  @Order(50)
  protected Long getConfiguredConnectionMaxAge() {
    // 10 minutes
    return 600L;
  }

  @ConfigProperty(ConfigProperty.LONG)
  @Order(60)
  protected Long getConfiguredConnectionMaxAgeOfLastConnectionPerSession() {
    // one hour
    return 3600L;
  }

  @ConfigProperty(ConfigProperty.LONG)
  @Order(70)
  protected Long getConfiguredStatementBusyTimeout() {
    // one hour
    return 3600L;
  }

  public int getMaxPoolSizePerSession() {
    return m_maxPoolSizePerSession;
  }

  /**
   * @param configuredMaxPoolSizePerSession
   *          the maxPoolSizePerSession to set
   */
  public void setMaxPoolSizePerSession(int configuredMaxPoolSizePerSession) {
    this.m_maxPoolSizePerSession = configuredMaxPoolSizePerSession;
  }

  /**
   * @return the maxPoolSizeOverAll
   */
  public int getMaxPoolSizeOverAll() {
    return m_maxPoolSizeOverAll;
  }

  /**
   * @param configuredMaxPoolSizeOverAll
   *          the maxPoolSizeOverAll to set
   */
  public void setMaxPoolSizeOverAll(int configuredMaxPoolSizeOverAll) {
    this.m_maxPoolSizeOverAll = configuredMaxPoolSizeOverAll;
  }

  /**
   * @return the connectionMaxAge
   */
  public long getConnectionMaxAge() {
    return m_connectionMaxAge;
  }

  /**
   * @param connectionMaxAge
   *          the connectionMaxAge to set in seconds
   */
  public void setConnectionMaxAge(long connectionMaxAge) {
    this.m_connectionMaxAge = connectionMaxAge * MILLIS_PER_SECOND;
  }

  /**
   * @return the connectionMaxAgeOfLastConnectionPerSession
   */
  public long getConnectionMaxAgeOfLastConnectionPerSession() {
    return m_connectionMaxAgeOfLastConnectionPerSession;
  }

  /**
   * @param connectionMaxAgeOfLastConnectionPerSession
   *          the connectionMaxAgeOfLastConnectionPerSession to set
   */
  public void setConnectionMaxAgeOfLastConnectionPerSession(long connectionMaxAgeOfLastConnectionPerSession) {
    // Seconds to milliseconds: the default 3600 becomes 3600000.
    this.m_connectionMaxAgeOfLastConnectionPerSession = connectionMaxAgeOfLastConnectionPerSession * MILLIS_PER_SECOND;
  }

  /**
   * @return the statementBusyTimeout
   */
  public long getStatementBusyTimeout() {
    return m_statementBusyTimeout;
  }

  /**
   * @param statementBusyTimeout
   *          the statementBusyTimeout to set
   */
  public void setStatementBusyTimeout(long statementBusyTimeout) {
    // Seconds to milliseconds: the default 3600 becomes 3600000.
    this.m_statementBusyTimeout = statementBusyTimeout * MILLIS_PER_SECOND;
  }

  @Override
  public void disposeServices() {
    // Remove provider before unregistering other potentially registered services.
    if (DIAGNOSTICS_EXIST) {
      DiagnosticFactory.removeDiagnosticStatusProvider(m_diagnostic);
    }

    super.disposeServices();

    // Each provider's housekeeping is stopped before it is dropped; removing through the iterator
    // avoids a ConcurrentModificationException.
    synchronized (m_webServiceConnectionProviderMapLock) {
      Iterator<JaxWsConnectionProvider> it = m_webServiceConnectionProviderMap.values().iterator();
      while (it.hasNext()) {
        JaxWsConnectionProvider jaxWsConnectionProvider = it.next();
        jaxWsConnectionProvider.stop();
        it.remove();
      }
    }
  }

}
