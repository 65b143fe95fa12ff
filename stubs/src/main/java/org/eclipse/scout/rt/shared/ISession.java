/*
 * Stand-in for the host runtime's user session: the host binds the current session to the thread,
 * here CURRENT holds it. No session set (null) is a session of its own.
 */
package org.eclipse.scout.rt.shared;

public interface ISession {
  ThreadLocal<ISession> CURRENT = new ThreadLocal<ISession>();
}
