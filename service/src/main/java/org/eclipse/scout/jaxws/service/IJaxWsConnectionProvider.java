package org.eclipse.scout.jaxws.service;

import java.util.Collection;

import javax.xml.ws.Service;

import org.eclipse.scout.service.IService;

public interface IJaxWsConnectionProvider extends IService {

  /**
   * Get or create a new connection provider for the given web service class.
   * 
   * @param webServiceClient
   * @param portTypeClazz
   * @return the connection provider for the given web service class.
   */
  public <S extends Service, P> JaxWsConnectionProvider<S, P> getConnectionProvider(IWebServiceClient<S> webServiceClient, Class<? extends P> portTypeClazz);

  /**
   * Lists the providers created so far by getConnectionProvider; the service implementation keeps
   * one per web service client.
   */
  public Collection<JaxWsConnectionProvider> getAllConnectionProviders();
}
