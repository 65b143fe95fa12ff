/*
 * Gives one web service client's pool a port-type-typed interface by delegating every call to
 * inherited methods: getConnection leases, closeConnection releases, and stop calls
 * stopHousekeeping, which JaxWsConnectionProviderService pairs with the startHousekeeping it calls
 * when creating the provider.
 */
package org.eclipse.scout.jaxws.service;

import javax.xml.ws.Service;
import javax.xml.ws.WebServiceFeature;

import org.eclipse.scout.commons.logger.IScoutLogger;
import org.eclipse.scout.commons.logger.ScoutLogManager;
import org.eclipse.scout.jaxws.service.internal.InternalJaxWsConnectionProvider;

/**
 * Pool of port type connections for one web service client.
 */
public class JaxWsConnectionProvider<S extends Service, P> extends InternalJaxWsConnectionProvider {

  private static final long serialVersionUID = 1L;
  private static final IScoutLogger LOG = ScoutLogManager.getLogger(JaxWsConnectionProvider.class);

  /**
   * @param webServiceClient
   * @param portTypeClazz
   */
  @SuppressWarnings("rawtypes")
  public JaxWsConnectionProvider(IWebServiceClient webServiceClient, Class portTypeClazz) {
    super(webServiceClient, portTypeClazz);
  }

  public IJaxWsConnectionProviderStats getStats() {
    return super.getStatsImpl();
  }

  public void closeAllConnections() {
    managePoolInsideLock(true);
  }

  public P getConnection(String urlWithoutParameters, WebServiceFeature... features) {
    // P erases to Object, so this cast checks nothing here; a wrong port type only fails with
    // ClassCastException where the caller assigns the result.
    return (P) leaseConnection(urlWithoutParameters, features);
  }

  public void closeConnection(P portTypeConnection) {
    releaseConnection(portTypeConnection);
  }

  public void stop() {
    stopHousekeeping();
  }

}
