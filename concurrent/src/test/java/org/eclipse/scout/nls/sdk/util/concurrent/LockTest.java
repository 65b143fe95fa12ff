/*
 * Checks that a Lock refuses a second acquire while it is held, even from the thread holding it,
 * and can be acquired again after release.
 */
package org.eclipse.scout.nls.sdk.util.concurrent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LockTest {

  @Test
  public void acquireIsRefusedWhileHeldEvenBySameThread() {
    Lock lock = new Lock();
    assertTrue(lock.acquire());
    assertFalse(lock.acquire());
    assertTrue(lock.isLocked());
    lock.release();
    assertFalse(lock.isLocked());
    assertTrue(lock.acquire());
  }
}
