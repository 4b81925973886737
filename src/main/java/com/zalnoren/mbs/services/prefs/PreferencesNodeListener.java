/*
 * Listener added on one node through PreferencesAccess.addPreferencesNodeListener.
 */
package com.zalnoren.mbs.services.prefs;

import org.osgi.service.prefs.Preferences;

public interface PreferencesNodeListener {
  /**
   * Called for each put that changes a value of the node; oldValue is null for a new key.
   */
  void nodeChanged(Preferences node, String key, Object oldValue, Object newValue);
}
