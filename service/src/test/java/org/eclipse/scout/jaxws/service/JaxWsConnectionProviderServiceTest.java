/*
 * Exercises the connection provider service against one echo service that is published for the
 * whole class: reuse by session and URL, counters, closeAll, pool bounds, housekeeping expiry and
 * diagnostics. Each test builds its own service through start, which initializes it and gets the
 * provider for the shared client and Echo. After each test, dispose disposes that service and
 * clears the thread's session.
 */
package org.eclipse.scout.jaxws.service;

import static org.junit.Assert.*;

import javax.xml.ws.Service;
import javax.xml.ws.WebServiceException;

import org.eclipse.scout.jaxws.service.JaxWsConnectionProviderExample.Echo;
import org.eclipse.scout.rt.server.admin.diagnostic.DiagnosticFactory;
import org.eclipse.scout.rt.shared.ISession;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class JaxWsConnectionProviderServiceTest {

  /**
   * Published once and shared by all tests.
   */
  private static JaxWsConnectionProviderExample s_client;
  private JaxWsConnectionProviderService m_service;

  @BeforeClass
  public static void publish() throws Exception {
    s_client = new JaxWsConnectionProviderExample();
  }

  @AfterClass
  public static void unpublish() {
    s_client.stop();
  }

  @After
  public void dispose() {
    m_service.disposeServices();
    // Clears the session so that the next test starts with none bound.
    ISession.CURRENT.remove();
  }

  private JaxWsConnectionProvider<Service, Echo> start(JaxWsConnectionProviderService service) {
    m_service = service;
    service.initializeService(null);
    return service.getConnectionProvider(s_client, Echo.class);
  }

  private static Echo lease(JaxWsConnectionProvider<Service, Echo> provider) {
    return provider.getConnection(s_client.m_url);
  }

  private static void newSession() {
    ISession.CURRENT.set(new ISession() {
    });
  }

  /**
   * A closed port fails the call with WebServiceException; a call that succeeds fails the test.
   */
  private static void assertClosed(Echo connection) {
    try {
      connection.echo("closed?");
      fail("connection is still open");
    }
    catch (WebServiceException expected) {
      // closed ports refuse calls
    }
  }

  @Test
  public void reusesIdleConnectionOfSameSessionAndUrlOnlyAndCountsThem() {
    JaxWsConnectionProvider<Service, Echo> provider = start(new JaxWsConnectionProviderService());
    newSession();
    Echo first = lease(provider);
    assertEquals("HELLO", first.echo("hello"));
    provider.closeConnection(first);
    // first is idle and has the same session and URL, so the same port comes back.
    assertSame(first, lease(provider));
    // first is busy again, so a new port is made.
    Echo second = lease(provider);
    assertNotSame(first, second);
    provider.closeConnection(second);
    // A different URL never matches the idle second, so another new port is made.
    assertNotSame(second, provider.getConnection(s_client.m_url.replace("/echo", "/other")));
    newSession();
    Echo other = lease(provider);
    assertNotSame(first, other);
    assertNotSame(second, other);
    assertEquals("WORLD", other.echo("world"));
    IJaxWsConnectionProviderStats stats = provider.getStats();
    // Leases: first, first again, second, /other and other make five; the two releases are first
    // and second; four entries are pooled: first, second, /other and the second session's.
    assertEquals("connections=4 closePending=0 leases=5 releases=2", stats.newStateSnapshot());
    stats.resetDeltas();
    assertEquals("connections=4 closePending=0 leases=0 releases=0", stats.newStateSnapshot());
  }

  @Test
  public void closeAllClosesIdleAndRequestsCloseOfBusy() {
    JaxWsConnectionProvider<Service, Echo> provider = start(new JaxWsConnectionProviderService());
    // No session is set, so both leases belong to the null session.
    Echo busy = lease(provider);
    Echo idle = lease(provider);
    provider.closeConnection(idle);
    // idle is closed and removed; busy stays pooled with a close request.
    provider.closeAllConnections();
    assertClosed(idle);
    // The echo comes back upper-cased and is lower-cased again for the comparison.
    assertEquals("busy", busy.echo("busy").toLowerCase());
    assertEquals(1, provider.getStats().getConnectionCount());
    assertEquals(1, provider.getStats().getConnectionClosePendingCount());
    // The release honours the pending request, so busy is removed and closed.
    provider.closeConnection(busy);
    assertClosed(busy);
    assertEquals(0, provider.getStats().getConnectionCount());
  }

  @Test
  public void poolSizeBoundsLeaveExtraConnectionsUnpooled() {
    JaxWsConnectionProvider<Service, Echo> provider = start(new JaxWsConnectionProviderService() {
      @Override
      protected Integer getConfiguredMaxPoolSizePerSession() {
        return 2;
      }

      @Override
      protected Integer getConfiguredMaxPoolSizeOverAll() {
        return 3;
      }
    });
    newSession();
    Echo first = lease(provider);
    lease(provider);
    // The session already has the per-session bound of 2 entries, so this port is not pooled.
    Echo unpooled = lease(provider);
    assertEquals(2, provider.getStats().getConnectionCount());
    // It is not in the pool, so its release closes it.
    provider.closeConnection(unpooled);
    assertClosed(unpooled);
    provider.closeConnection(first);
    assertEquals("KEPT", first.echo("kept"));
    newSession();
    // The new session starts with 0 entries; this lease brings the pool to 3, and the next one is
    // refused by the overall bound of 3.
    lease(provider);
    lease(provider);
    assertEquals(3, provider.getStats().getConnectionCount());
  }

  @Test
  public void housekeepingExpiresByAgeAndKeepsLastConnectionOfSession() throws Exception {
    JaxWsConnectionProvider<Service, Echo> provider = start(new JaxWsConnectionProviderService() {
      @Override
      protected Long getConfiguredConnectionMaxAge() {
        return 1L;
      }

      @Override
      protected Long getConfiguredConnectionMaxAgeOfLastConnectionPerSession() {
        return 4L;
      }

      @Override
      protected Long getConfiguredStatementBusyTimeout() {
        return 4L;
      }
    });
    newSession();
    // The first session ends with two idle entries, idle first in pool order; the second session
    // holds one busy entry.
    Echo idle = lease(provider);
    provider.closeConnection(lease(provider));
    provider.closeConnection(idle);
    newSession();
    Echo busy = lease(provider);
    // By now idle is over the max age and not its session's last, so it is closed; the next entry
    // becomes the last and is kept under the longer limit; busy is over the max age, so it is only
    // marked for closing.
    Thread.sleep(2500);
    assertClosed(idle);
    assertEquals(2, provider.getStats().getConnectionCount());
    assertEquals(1, provider.getStats().getConnectionClosePendingCount());
    assertEquals("STILL BUSY", busy.echo("still busy"));
    // Now the remaining idle entry exceeds its longer limit and busy exceeds the busy timeout, so
    // housekeeping closes both, even though busy was never released.
    Thread.sleep(3500);
    assertEquals(0, provider.getStats().getConnectionCount());
    assertClosed(busy);
  }

  @Test
  public void providersPerClientShowInDiagnosticsUntilDisposed() {
    JaxWsConnectionProvider<Service, Echo> provider = start(new JaxWsConnectionProviderService());
    // The same client and port type give back the same provider.
    assertSame(provider, m_service.getConnectionProvider(s_client, Echo.class));
    // A separate client instance, even on the same service, gets a provider of its own.
    IWebServiceClient<Service> otherClient = () -> s_client.getWebService();
    JaxWsConnectionProvider<Service, Echo> other = m_service.getConnectionProvider(otherClient, Echo.class);
    assertNotSame(provider, other);
    assertEquals(2, m_service.getAllConnectionProviders().size());
    assertTrue(m_service.getAllConnectionProviders().contains(other));
    provider.closeConnection(lease(provider));
    String status = DiagnosticFactory.getDiagnosticStatus();
    // The default max age is shown in milliseconds.
    assertTrue(status, status.contains("connectionMaxAge [ms]: 600000\n"));
    assertTrue(status, status.contains(Echo.class.getName() + ": connections=1 closePending=0 leases=1 releases=1"));
    // The second provider was never used, so it shows zero figures.
    assertTrue(status, status.contains(Echo.class.getName() + ": connections=0 closePending=0 leases=0 releases=0"));
    m_service.disposeServices();
    // After disposal no diagnostic rows remain and no providers are kept.
    assertEquals("", DiagnosticFactory.getDiagnosticStatus());
    assertTrue(m_service.getAllConnectionProviders().isEmpty());
  }
}
