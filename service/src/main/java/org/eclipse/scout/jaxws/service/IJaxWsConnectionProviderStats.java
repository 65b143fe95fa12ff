package org.eclipse.scout.jaxws.service;

/**
 * The interface defines all statistic methods of the pool.
 * 
 */
public interface IJaxWsConnectionProviderStats {
  /**
   * Factory for taking snapshots.
   * 
   * @return a new empty state
   */
  public String newStateSnapshot();

  /**
   * Number of all connections of the connection pool.
   * Connections can be idle or busy.
   * So this count is the sum of idle and busy connections in the pool.
   * 
   * @return number of all connections in the pool.
   */
  public long getConnectionCount();

  /**
   * Number of connections which are in the state closeRequested.
   * These connections tried to be closed at the nearest possible moment but
   * the connection were in a statement/transaction. This statement could be
   * running for longer than the maxLifetime of connections in the pool. So
   * the amount of connections increases. This is an indication of a program
   * flow error and should be corrected.
   * The connection is closed at the moment when the current statement has
   * finished.
   * <p>
   * Connections in pending close state do not accept any statements or transactions
   * and are not visible to clients.
   * 
   * @return number of closes requested to busy connections
   */
  public long getConnectionClosePendingCount();

  /**
   * Leases requested since start of datasource or resetDeltas().
   * 
   * @return number of connections requested from the pool
   */
  public long getConnectionLeaseCount();

  /**
   * Number of connection releases since start of datasource or resetDeltas().
   * 
   * @return number of connections released to the pool
   */
  public long getConnectionReleaseCount();

  /**
   * Restart the counters for connection released and leases.
   * Use this to get interval related statistics (e.g. every 5 minutes).
   */
  public void resetDeltas();

}
