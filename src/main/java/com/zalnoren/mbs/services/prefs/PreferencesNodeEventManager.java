/*
 * Hands a node's change to the node's PreferencesNodeListener objects.
 */
package com.zalnoren.mbs.services.prefs;

import java.util.Vector;

import org.osgi.service.prefs.Preferences;

public interface PreferencesNodeEventManager {
  void addEvent(Vector listeners, Preferences node, Object newValue, Object oldValue, String key);
}
