/*
 * Loaded by name in AbstractPrefNode: calls each listener of the node, in order, in the caller's
 * thread.
 */
package com.zalnoren.mbs.listener;

import com.zalnoren.mbs.services.prefs.PreferencesNodeEventManager;
import com.zalnoren.mbs.services.prefs.PreferencesNodeListener;

import java.util.Vector;

import org.osgi.service.prefs.Preferences;

public class PreferencesNodeEventManagerImpl implements PreferencesNodeEventManager {
  public void addEvent(Vector listeners, Preferences node, Object newValue, Object oldValue, String key) {
    Object[] ls = listeners.toArray();
    for (int i = 0; i < ls.length; i++)
      ((PreferencesNodeListener) ls[i]).nodeChanged(node, key, oldValue, newValue);
  }
}
