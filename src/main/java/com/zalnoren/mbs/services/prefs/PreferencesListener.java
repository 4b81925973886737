/*
 * Whiteboard listener: a bundle registers it as a service to hear of the changes in its own
 * preferences.
 */
package com.zalnoren.mbs.services.prefs;

import org.osgi.service.prefs.Preferences;

public interface PreferencesListener {
  /**
   * Called for each put that changes a value in the registering bundle's preferences; oldValue is
   * null for a new key.
   */
  void preferenceChanged(Preferences node, String key, Object oldValue, Object newValue);
}
