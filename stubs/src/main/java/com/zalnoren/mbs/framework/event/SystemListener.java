/*
 * Stand-in for the maker's SystemListener, which cannot be had: only the member the preferences
 * bundle implements.
 */
package com.zalnoren.mbs.framework.event;

public interface SystemListener {
  boolean timeoutOccured();
}
