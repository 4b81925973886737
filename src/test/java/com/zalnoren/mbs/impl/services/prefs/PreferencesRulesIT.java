/*
 * Tests that share one framework and one client a, made in start and closed in stop. Each test
 * works under its own child node of the system root, so keys do not clash between tests.
 */
package com.zalnoren.mbs.impl.services.prefs;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.service.prefs.Preferences;
import org.osgi.service.prefs.PreferencesService;

/**
 * The rules the jobs rest on, one test a rule, in one framework.
 */
public class PreferencesRulesIT {
  private static Osgi osgi;
  private static PreferencesService ps;

  @BeforeClass
  public static void start() throws Exception {
    osgi = new Osgi();
    ps = Osgi.service(osgi.client("a"), PreferencesService.class);
  }

  @AfterClass
  public static void stop() throws Exception {
    osgi.close();
  }

  private static void assertBadName(Preferences n, String path) {
    try {
      n.node(path);
      fail(path);
    } catch (IllegalArgumentException expected) {
    }
  }

  @Test
  public void badNamesAreRefused() {
    Preferences n = ps.getSystemPreferences().node("names");
    // Both an empty segment and a trailing slash are refused.
    assertBadName(n, "a//b");
    assertBadName(n, "a/");
  }

  @Test
  public void valuesThatDoNotConvertGiveTheDefault() {
    Preferences n = ps.getSystemPreferences().node("conversions");
    n.put("text", "abc");
    n.putLong("big", 5000000000L);
    n.putInt("five", 5);
    assertEquals(-1, n.getInt("text", -1));
    // 5000000000 is more than the int maximum of 2147483647, so getInt gives the default.
    assertEquals(-1, n.getInt("big", -1));
    assertEquals(-1.0, n.getDouble("text", -1.0), 0);
    // The stored 5 is not a boolean, so the default comes back. getLong and get still read the
    // same entry.
    assertFalse(n.getBoolean("five", false));
    assertEquals(5L, n.getLong("five", -1));
    assertEquals("5", n.get("five", null));
  }

  @Test
  public void removedNodeThrows() throws Exception {
    Preferences n = ps.getSystemPreferences().node("removed");
    n.removeNode();
    // nodeExists("") on the removed node answers false, while get and a second removeNode throw
    // IllegalStateException.
    assertFalse(n.nodeExists(""));
    try {
      n.get("k", null);
      fail();
    } catch (IllegalStateException expected) {
    }
    try {
      n.removeNode();
      fail();
    } catch (IllegalStateException expected) {
    }
  }
}
