/*
 * Administrative access to the preferences of the bundles that got a PreferencesService.
 */
package com.zalnoren.mbs.services.prefs;

import org.osgi.service.prefs.Preferences;

public interface PreferencesAccess {
  /**
   * The bundle's system root, or null when it was never made.
   * @throws IllegalArgumentException when the bundle does not use preferences
   */
  Preferences getSystemPreferences(long bundleId) throws IllegalArgumentException;

  /**
   * The bundle's root of the named user, or null when it was never made.
   * @throws IllegalArgumentException when the bundle does not use preferences
   */
  Preferences getUserPreferences(long bundleId, String name) throws IllegalArgumentException;

  /**
   * @throws IllegalArgumentException when the bundle does not use preferences
   */
  String[] getUsers(long bundleId) throws IllegalArgumentException;

  /**
   * Ids of the bundles that got a PreferencesService.
   */
  long[] getClientBundles();

  void addPreferencesNodeListener(Preferences preference, PreferencesNodeListener listener);

  void removePreferencesNodeListener(Preferences preference, PreferencesNodeListener listener);
}
