/*
 * A non-blocking try-lock flag whose state is read and changed only under this object's monitor,
 * with no owner tracking.
 */
package org.eclipse.scout.nls.sdk.util.concurrent;

public class Lock {

  private boolean m_locked;

  public Lock() {
    m_locked = false;
  }

  /**
   * Returns false at once rather than waiting when already held; being synchronized, the
   * check-and-set lets only one caller get true.
   */
  public synchronized boolean acquire() {
    if (m_locked) {
      return false;
    }
    else {
      m_locked = true;
      return true;
    }
  }

  /**
   * Clears the flag no matter who acquired it, or whether anyone did.
   */
  public synchronized void release() {
    m_locked = false;
  }

  public synchronized boolean isLocked() {
    return m_locked;
  }

}
