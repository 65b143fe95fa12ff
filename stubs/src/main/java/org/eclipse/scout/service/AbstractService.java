/* Stand-in for the host runtime's service base class: keeps the registration it is given. */
package org.eclipse.scout.service;

import org.osgi.framework.ServiceRegistration;

@SuppressWarnings("rawtypes")
public abstract class AbstractService implements IService {

  private ServiceRegistration m_registration;

  public void initializeService(ServiceRegistration registration) {
    m_registration = registration;
  }

  public void disposeServices() {
    if (m_registration != null) {
      m_registration.unregister();
      m_registration = null;
    }
  }
}
