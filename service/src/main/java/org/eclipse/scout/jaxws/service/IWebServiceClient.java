package org.eclipse.scout.jaxws.service;

import javax.xml.ws.Service;

/**
 * A web service client, implemented by the library's caller, one per web service. The connection
 * providers are kept per client and make their port connections from its service.
 */
public interface IWebServiceClient<S extends Service> {

  /**
   * @return the JAX-WS service that port connections are made from
   */
  public S getWebService();
}
