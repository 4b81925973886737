/*
 * Stand-in for the maker's PropertyUtils, which cannot be had: only the member the preferences
 * bundle calls.
 */
package com.zalnoren.util.common;

import org.osgi.framework.BundleContext;

public class PropertyUtils {
  /**
   * True when the framework property is "true".
   */
  public static boolean getBoolean(BundleContext bc, String key) {
    return Boolean.parseBoolean(bc.getProperty(key));
  }
}
