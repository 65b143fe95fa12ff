/*
 * Pools JAX-WS port connections of one port type, all made from one client's service, and hands
 * them out per current session and endpoint URL. leaseConnection marks a matching idle pool entry
 * busy by stamping its lease time. If there is none, it makes a new port, points it at the URL and
 * pools it while the per-session and overall bounds allow. releaseConnection makes the entry idle
 * again or closes the port. A daemon timer started by startHousekeeping calls managePoolInsideLock
 * every second to close connections past their limits and to mark over-age busy ones for closing.
 * The pool, the lease and release counters and the timer are all guarded by m_poolLock, which the
 * stats view takes as well.
 */
package org.eclipse.scout.jaxws.service.internal;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.ws.BindingProvider;
import javax.xml.ws.WebServiceFeature;

import org.eclipse.scout.commons.logger.IScoutLogger;
import org.eclipse.scout.commons.logger.ScoutLogManager;
import org.eclipse.scout.jaxws.service.IJaxWsConnectionProviderStats;
import org.eclipse.scout.jaxws.service.IWebServiceClient;
import org.eclipse.scout.rt.shared.ISession;

/**
 * Pool of port type connections of one web service client, kept per user session and URL.
 * <p>
 * Sizes are counts, ages and timeouts are in milliseconds.
 */
public class InternalJaxWsConnectionProvider {

  private static final IScoutLogger LOG = ScoutLogManager.getLogger(InternalJaxWsConnectionProvider.class);
  /**
   * Delay before the first housekeeping run and period between runs, in milliseconds.
   */
  private static final long HOUSEKEEPING_INTERVAL = 1000L;

  @SuppressWarnings("rawtypes")
  private final IWebServiceClient m_webServiceClient;
  private final Class<?> m_portTypeClazz;
  /**
   * Guards m_pool, both counters and m_housekeeping.
   */
  private final Object m_poolLock = new Object();
  /**
   * Holds idle and busy connections alike; a port that is not in this list is unpooled, and
   * releaseConnection closes it.
   */
  private final List<PooledConnection> m_pool = new ArrayList<PooledConnection>();
  /**
   * Lease and release counts since creation or since the stats view's last resetDeltas.
   */
  private long m_leaseCount;
  private long m_releaseCount;
  private Timer m_housekeeping;

  /**
   * Left unset, both bounds are 0, so sessionCount < 0 never holds and leaseConnection pools no
   * new connection.
   */
  private int m_maxPoolSizePerSession;
  private int m_maxPoolSizeOverAll;
  private long m_connectionMaxAge;
  private long m_connectionMaxAgeOfLastConnectionPerSession;
  private long m_statementBusyTimeout;

  @SuppressWarnings("rawtypes")
  public InternalJaxWsConnectionProvider(IWebServiceClient webServiceClient, Class portTypeClazz) {
    m_webServiceClient = webServiceClient;
    m_portTypeClazz = portTypeClazz;
  }

  public Class<?> getPortTypeClazz() {
    return m_portTypeClazz;
  }

  public void setMaxPoolSizePerSession(int maxPoolSizePerSession) {
    m_maxPoolSizePerSession = maxPoolSizePerSession;
  }

  public void setMaxPoolSizeOverAll(int maxPoolSizeOverAll) {
    m_maxPoolSizeOverAll = maxPoolSizeOverAll;
  }

  public void setConnectionMaxAge(long connectionMaxAge) {
    m_connectionMaxAge = connectionMaxAge;
  }

  public void setConnectionMaxAgeOfLastConnectionPerSession(long connectionMaxAgeOfLastConnectionPerSession) {
    m_connectionMaxAgeOfLastConnectionPerSession = connectionMaxAgeOfLastConnectionPerSession;
  }

  public void setStatementBusyTimeout(long statementBusyTimeout) {
    m_statementBusyTimeout = statementBusyTimeout;
  }

  public void startHousekeeping() {
    synchronized (m_poolLock) {
      // The timer thread is a daemon, so it does not keep the JVM alive on its own.
      m_housekeeping = new Timer("JaxWsConnectionProvider housekeeping", true);
      m_housekeeping.schedule(new TimerTask() {
        @Override
        public void run() {
          // false makes the run expire connections by age and busy time rather than close them
          // all.
          managePoolInsideLock(false);
        }
      }, HOUSEKEEPING_INTERVAL, HOUSEKEEPING_INTERVAL);
    }
  }

  protected void stopHousekeeping() {
    synchronized (m_poolLock) {
      // The null check lets stopHousekeeping run before startHousekeeping, or twice.
      if (m_housekeeping != null) {
        m_housekeeping.cancel();
        m_housekeeping = null;
      }
    }
  }

  /**
   * Hands out an idle connection of the current session and the URL, else a new one. A new one is
   * kept in the pool while the bounds allow, else it is closed on its release.
   */
  protected Object leaseConnection(String url, WebServiceFeature... features) {
    // Read before locking because the session is bound to the calling thread; sessions are matched
    // by identity, so a null session pools like any other.
    ISession session = ISession.CURRENT.get();
    synchronized (m_poolLock) {
      m_leaseCount++;
      for (PooledConnection c : m_pool) {
        // A lease time of 0 marks an entry idle; the first idle entry in pool order with the same
        // session and URL is taken.
        if (c.m_leaseTime == 0 && c.m_session == session && c.m_url.equals(url)) {
          c.m_leaseTime = System.currentTimeMillis();
          return c.m_port;
        }
      }
    }
    // The port is made outside the lock, so concurrent leases for the same session may each create
    // a new port.
    Object port = m_webServiceClient.getWebService().getPort(m_portTypeClazz, features);
    ((BindingProvider) port).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, url);
    synchronized (m_poolLock) {
      // Counts both busy and idle entries of this session.
      long sessionCount = m_pool.stream().filter(c -> c.m_session == session).count();
      // Example: with a per-session bound of 2 and an overall bound of 3, a session's third lease
      // finds 2 entries and is not pooled, so its release closes it.
      if (sessionCount < m_maxPoolSizePerSession && m_pool.size() < m_maxPoolSizeOverAll) {
        // A new entry starts busy, because its lease time begins at its creation time.
        m_pool.add(new PooledConnection(session, url, port));
      }
    }
    return port;
  }

  /**
   * A pooled connection becomes idle again unless its close was requested; any other is closed.
   */
  protected void releaseConnection(Object port) {
    // A port that is not found in the pool stays marked for closing.
    boolean close = true;
    synchronized (m_poolLock) {
      m_releaseCount++;
      for (Iterator<PooledConnection> it = m_pool.iterator(); it.hasNext();) {
        PooledConnection c = it.next();
        // Ports are matched by identity.
        if (c.m_port == port) {
          c.m_leaseTime = 0;
          // A close that was requested while the connection was busy takes effect now, since it is
          // no longer in use.
          close = c.m_closeRequested;
          if (close) {
            it.remove();
          }
          break;
        }
      }
    }
    if (close) {
      // Closed after the lock is released.
      closePort(port);
    }
  }

  /**
   * @param closeAll
   *          true closes all idle connections and requests the close of busy ones; false expires
   *          connections by age and busy time
   */
  protected void managePoolInsideLock(boolean closeAll) {
    synchronized (m_poolLock) {
      long now = System.currentTimeMillis();
      // Counts entries per session first, so that an idle entry can tell whether it is its
      // session's last.
      Map<ISession, Integer> sessionCounts = new HashMap<ISession, Integer>();
      for (PooledConnection c : m_pool) {
        sessionCounts.merge(c.m_session, 1, Integer::sum);
      }
      for (Iterator<PooledConnection> it = m_pool.iterator(); it.hasNext();) {
        PooledConnection c = it.next();
        long age = now - c.m_createTime;
        boolean drop;
        if (c.m_leaseTime != 0) {
          // A busy connection is dropped only by housekeeping, once it has been leased longer than
          // the busy timeout; closeAll never drops a busy one.
          drop = !closeAll && now - c.m_leaseTime > m_statementBusyTimeout;
          // Marks the connection for closing on its release; the |= keeps any earlier request.
          c.m_closeRequested |= closeAll || age > m_connectionMaxAge;
        }
        else {
          // Example: with a max age of 1 and a last-connection max age of 4, an idle entry aged 2
          // is dropped if its session has another entry (busy ones count too) and kept if it is
          // the only one.
          long maxAge = sessionCounts.get(c.m_session) == 1 ? m_connectionMaxAgeOfLastConnectionPerSession : m_connectionMaxAge;
          drop = closeAll || age > maxAge;
        }
        if (drop) {
          it.remove();
          // Lowering the count lets a later entry of the same session in this pass qualify as its
          // session's last.
          sessionCounts.merge(c.m_session, -1, Integer::sum);
          // Closed while the lock is still held.
          closePort(c.m_port);
        }
      }
    }
  }

  protected IJaxWsConnectionProviderStats getStatsImpl() {
    // Each getter takes the lock separately, so a snapshot's figures are read one by one rather
    // than all at once.
    return new IJaxWsConnectionProviderStats() {
      @Override
      public String newStateSnapshot() {
        return "connections=" + getConnectionCount() + " closePending=" + getConnectionClosePendingCount()
            + " leases=" + getConnectionLeaseCount() + " releases=" + getConnectionReleaseCount();
      }

      @Override
      public long getConnectionCount() {
        synchronized (m_poolLock) {
          return m_pool.size();
        }
      }

      @Override
      public long getConnectionClosePendingCount() {
        synchronized (m_poolLock) {
          return m_pool.stream().filter(c -> c.m_closeRequested).count();
        }
      }

      @Override
      public long getConnectionLeaseCount() {
        synchronized (m_poolLock) {
          return m_leaseCount;
        }
      }

      @Override
      public long getConnectionReleaseCount() {
        synchronized (m_poolLock) {
          return m_releaseCount;
        }
      }

      @Override
      public void resetDeltas() {
        synchronized (m_poolLock) {
          // Only the counters are reset; pool entries and close requests remain.
          m_leaseCount = 0;
          m_releaseCount = 0;
        }
      }
    };
  }

  /**
   * The cast to Closeable sits inside the try, so a ClassCastException or a failed close is only
   * logged as a warning.
   */
  private static void closePort(Object port) {
    try {
      ((Closeable) port).close();
    }
    catch (Exception e) {
      LOG.warn("could not close web service connection", e);
    }
  }

  private static class PooledConnection {
    private final ISession m_session;
    private final String m_url;
    private final Object m_port;
    /**
     * The creation time also seeds the lease time, so a new entry starts out busy for the caller
     * that made it.
     */
    private final long m_createTime = System.currentTimeMillis();
    /** 0 while idle */
    private long m_leaseTime = m_createTime;
    /**
     * Set by housekeeping or closeAll while the connection is busy; releaseConnection then removes
     * and closes the connection instead of making it idle.
     */
    private boolean m_closeRequested;

    PooledConnection(ISession session, String url, Object port) {
      m_session = session;
      m_url = url;
      m_port = port;
    }
  }
}
