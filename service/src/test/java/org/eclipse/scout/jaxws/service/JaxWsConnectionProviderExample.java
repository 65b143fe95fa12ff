/*
 * Runs the connection provider end to end against a local echo service. The constructor publishes
 * EchoImpl on a free loopback port and builds a Service from its WSDL, so the instance can act as
 * the web service client. main leases one connection per argument in each of two sessions, echoes
 * that argument through it and then releases them all. It then leases once more to show reuse,
 * prints the stats and the diagnostics, and shuts down.
 */
package org.eclipse.scout.jaxws.service;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;

import javax.jws.WebService;
import javax.xml.namespace.QName;
import javax.xml.ws.Endpoint;
import javax.xml.ws.Service;

import org.eclipse.scout.rt.server.admin.diagnostic.DiagnosticFactory;
import org.eclipse.scout.rt.shared.ISession;

/**
 * Does the host's part: publishes a tiny web service on 127.0.0.1 as the remote service, is its
 * web service client, and runs the connection provider service against it.
 */
public class JaxWsConnectionProviderExample implements IWebServiceClient<Service> {

  @WebService(name = "Echo", targetNamespace = "urn:echo")
  public interface Echo {
    String echo(String text);
  }

  /**
   * endpointInterface names the nested interface by its binary name, with $.
   */
  @WebService(serviceName = "EchoService", targetNamespace = "urn:echo", endpointInterface = "org.eclipse.scout.jaxws.service.JaxWsConnectionProviderExample$Echo")
  public static class EchoImpl implements Echo {
    @Override
    public String echo(String text) {
      return text.toUpperCase();
    }
  }

  final String m_url;
  private final Endpoint m_endpoint;
  private final Service m_service;

  public JaxWsConnectionProviderExample() throws Exception {
    // Port 0 asks for a free port; the socket is closed before publishing so that the endpoint can
    // bind the same port.
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
      m_url = "http://127.0.0.1:" + socket.getLocalPort() + "/echo";
    }
    m_endpoint = Endpoint.publish(m_url, new EchoImpl());
    // Reads the WSDL from the endpoint that was just published.
    m_service = Service.create(new URL(m_url + "?wsdl"), new QName("urn:echo", "EchoService"));
  }

  @Override
  public Service getWebService() {
    return m_service;
  }

  public void stop() {
    m_endpoint.stop();
  }

  public static void main(String[] args) throws Exception {
    JaxWsConnectionProviderExample client = new JaxWsConnectionProviderExample();
    JaxWsConnectionProviderService service = new JaxWsConnectionProviderService();
    // null: the service gets no registration.
    service.initializeService(null);
    JaxWsConnectionProvider<Service, Echo> provider = service.getConnectionProvider(client, Echo.class);
    for (String sessionName : new String[]{"session 1", "session 2"}) {
      // A fresh empty session in each round keeps the second round from reusing the first round's
      // connections.
      ISession.CURRENT.set(new ISession() {
      });
      Echo[] connections = new Echo[args.length];
      for (int i = 0; i < args.length; i++) {
        connections[i] = provider.getConnection(client.m_url);
        System.out.println(sessionName + ", connection " + i + ": " + connections[i].echo(args[i]));
      }
      for (Echo connection : connections) {
        provider.closeConnection(connection);
      }
      Echo again = provider.getConnection(client.m_url);
      // Prints true only if there was an argument and connections[0] was pooled, since it is then
      // the first idle match in pool order.
      System.out.println(sessionName + ", leased again, reused: " + (args.length > 0 && again == connections[0]) + ": " + again.echo(sessionName));
      provider.closeConnection(again);
    }
    System.out.println("stats: " + provider.getStats().newStateSnapshot());
    System.out.println("diagnostics:\n" + DiagnosticFactory.getDiagnosticStatus());
    // Connections are closed before the service is disposed, and the endpoint is stopped last.
    provider.closeAllConnections();
    service.disposeServices();
    client.stop();
  }
}
