/* Stand-in for the host runtime's service type, which can't be had here. */
package org.eclipse.scout.service;

public interface IService {
}
