/*
 * One process-wide atomic counter starting at 1000 yields a distinct int on every call, even when
 * several threads call next() at once.
 */
package com.dordalio.heniolala;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents: each call gives a new one, so two PendingIntents never replace each other. */
public final class RequestCodes
{
  private static final AtomicInteger NEXT = new AtomicInteger(1000);

  private RequestCodes()
  {
  }

  public static int next()
  {
    return NEXT.getAndIncrement();
  }
}
