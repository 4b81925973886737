/*
 * Integration tests that each start a fresh Osgi with the real bundle jar and install
 * manifest-only client bundles whose contexts act for their code. They drive the preferences
 * through the public PreferencesService and PreferencesAccess services. Where a test needs to see
 * what was saved, it reads the DB that Osgi.db() returns. Every test closes its framework in
 * try-with-resources, which also deletes the temporary cache, so no test sees another's data.
 */
package com.zalnoren.mbs.impl.services.prefs;

import static org.junit.Assert.*;

import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.prefs.PreferencesAccess;
import com.zalnoren.mbs.services.prefs.PreferencesListener;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;
import org.osgi.service.prefs.PreferencesService;

/**
 * One test a job of the bundle, each through the real bundle jar in an embedded Felix.
 */
public class PreferencesJobsIT {

  private static PreferencesService prefs(BundleContext ctx) {
    return Osgi.service(ctx, PreferencesService.class);
  }

  /**
   * The DB paths start with the client's bundle id as a String. Bundle 7's system root, for
   * example, lives at {"7", "system"}.
   */
  private static String id(BundleContext ctx) {
    return String.valueOf(ctx.getBundle().getBundleId());
  }

  @Test
  public void bundleStartRegistersServicesOnItsOwnDB() throws Exception {
    try (Osgi osgi = new Osgi()) {
      assertEquals(Bundle.ACTIVE, osgi.bundle(Osgi.PREFS).getState());
      assertNotNull(osgi.context().getServiceReference(PreferencesAccess.class));
      BundleContext a = osgi.client("a");
      Preferences sys = prefs(a).getSystemPreferences();
      sys.put("k", "v");
      // The flush writes the node, so the {id, "system"} path checked next is in the DB.
      sys.flush();
      assertTrue(osgi.db().isPresent(new String[] {id(a), "system"}));
    }
  }

  @Test
  public void eachBundleHasItsOwnRoots() throws Exception {
    try (Osgi osgi = new Osgi()) {
      // Each client is handed its own PreferencesServiceImpl. The same key and user name in a and
      // b must therefore not meet.
      PreferencesService a = prefs(osgi.client("a")), b = prefs(osgi.client("b"));
      a.getSystemPreferences().put("k", "a");
      a.getUserPreferences("ann").put("k", "ann");
      assertNull(b.getSystemPreferences().get("k", null));
      assertNull(b.getUserPreferences("ann").get("k", null));
      assertEquals("a", a.getSystemPreferences().get("k", null));
      assertEquals("ann", a.getUserPreferences("ann").get("k", null));
      // Only a made the ann root, so only a lists ann.
      assertArrayEquals(new String[] {"ann"}, a.getUsers());
    }
  }

  @Test
  public void typedValuesSurviveAReload() throws Exception {
    try (Osgi osgi = new Osgi()) {
      BundleContext a = osgi.client("a");
      Preferences n = prefs(a).getSystemPreferences();
      n.put("s", "text");
      n.putInt("i", 7);
      n.putLong("l", 1L << 40);
      n.putFloat("f", 1.5f);
      n.putDouble("d", 2.25);
      n.putBoolean("b", true);
      n.putByteArray("y", new byte[] {1, 2, 3});
      n.put("gone", "x");
      n.remove("gone");
      n.flush();
      // The byte array is stored in the DB as Base64 under the node's Pr0pS child, keyed by its
      // name. Here {1, 2, 3} is stored as the bytes of "AQID".
      assertArrayEquals(java.util.Base64.getEncoder().encode(new byte[] {1, 2, 3}),
          (byte[]) osgi.db().getNode(new String[] {id(a), "system", "Pr0pS", "y"}).getValue());

      Bundle bundle = osgi.bundle(Osgi.PREFS);
      // Stopping and starting the bundle makes it read the node back from the DB. The removed key
      // gone must not come back.
      bundle.stop();
      bundle.start();
      n = prefs(a).getSystemPreferences();
      String[] keys = n.keys();
      Arrays.sort(keys);
      // Seven keys; gone is absent.
      assertArrayEquals(new String[] {"b", "d", "f", "i", "l", "s", "y"}, keys);
      assertEquals("text", n.get("s", null));
      assertEquals(7, n.getInt("i", 0));
      assertEquals(1L << 40, n.getLong("l", 0));
      assertEquals(1.5f, n.getFloat("f", 0), 0);
      assertEquals(2.25, n.getDouble("d", 0), 0);
      assertTrue(n.getBoolean("b", false));
      assertArrayEquals(new byte[] {1, 2, 3}, n.getByteArray("y", null));
      assertEquals(-1, n.getInt("missing", -1));
      n.clear();
      assertEquals(0, n.keys().length);
    }
  }

  @Test
  public void nodeTreeFollowsPaths() throws Exception {
    try (Osgi osgi = new Osgi()) {
      Preferences root = prefs(osgi.client("a")).getSystemPreferences();
      Preferences c = root.node("a/b/c");
      assertEquals("c", c.name());
      assertEquals("/a/b/c", c.absolutePath());
      // An absolute path resolves from the root, whichever node it is asked on. assertSame shows
      // that the same node object is handed back.
      assertSame(c, root.node("a").node("/a/b/c"));
      assertSame(root.node("a/b"), c.parent());
      root.node("a/x");
      List<String> names = Arrays.asList(root.node("a").childrenNames());
      assertTrue(names.containsAll(Arrays.asList("b", "x")) && names.size() == 2);
      assertTrue(root.nodeExists("/a/b/c"));
      // Removing a/b takes its child c with it and leaves the sibling x.
      root.node("a/b").removeNode();
      assertFalse(root.nodeExists("a/b/c"));
      assertEquals(Arrays.asList("x"), Arrays.asList(root.node("a").childrenNames()));
    }
  }

  @Test
  public void valuesStayAfterAFrameworkRestart() throws Exception {
    checkRestart();
  }

  @Test
  public void weakNodesStayAfterAFrameworkRestart() throws Exception {
    checkRestart("mbs.prefs.weak=true");
  }

  /**
   * Only the system tree is flushed before the restart; the user node z is not. Both values must
   * still be there afterwards, which needs the framework stop to write the unflushed change. props
   * are passed as framework properties, such as mbs.prefs.weak=true.
   */
  private static void checkRestart(String... props) throws Exception {
    try (Osgi osgi = new Osgi(props)) {
      PreferencesService ps = prefs(osgi.client("a"));
      ps.getSystemPreferences().node("x/y").putInt("flushed", 1);
      ps.getSystemPreferences().flush();
      ps.getUserPreferences("ann").node("z").put("unflushed", "2");
      osgi.restart();
      // The old context belongs to the stopped framework, so client a is looked up again in the
      // restarted one.
      ps = prefs(osgi.bundle("a").getBundleContext());
      assertArrayEquals(new String[] {"ann"}, ps.getUsers());
      assertEquals(1, ps.getSystemPreferences().node("x/y").getInt("flushed", 0));
      assertEquals("2", ps.getUserPreferences("ann").node("z").get("unflushed", null));
    }
  }

  @Test
  public void accessShowsTheClientsPreferences() throws Exception {
    try (Osgi osgi = new Osgi()) {
      BundleContext a = osgi.client("a"), admin = osgi.client("admin");
      prefs(a).getSystemPreferences().put("k", "v");
      prefs(a).getUserPreferences("ann");
      PreferencesAccess access = Osgi.service(admin, PreferencesAccess.class);
      long aId = a.getBundle().getBundleId();
      // admin took only PreferencesAccess, never a PreferencesService, so a is the single client
      // bundle.
      assertArrayEquals(new long[] {aId}, access.getClientBundles());
      assertEquals("v", access.getSystemPreferences(aId).get("k", null));
      assertNotNull(access.getUserPreferences(aId, "ann"));
      // bob's root was never made, so null is expected, not an exception.
      assertNull(access.getUserPreferences(aId, "bob"));
      assertArrayEquals(new String[] {"ann"}, access.getUsers(aId));
      try {
        // admin has no preferences, so the call must throw IllegalArgumentException.
        access.getUsers(admin.getBundle().getBundleId());
        fail();
      } catch (IllegalArgumentException expected) {
      }
    }
  }

  @Test
  public void nodeListenerHearsChangesUntilRemoved() throws Exception {
    try (Osgi osgi = new Osgi()) {
      Preferences n = prefs(osgi.client("a")).getSystemPreferences().node("n");
      PreferencesAccess access = Osgi.service(osgi.client("admin"), PreferencesAccess.class);
      List<Object> heard = new ArrayList<>();
      com.zalnoren.mbs.services.prefs.PreferencesNodeListener listener =
          (node, key, oldValue, newValue) -> heard.addAll(Arrays.asList(node, key, oldValue, newValue));
      access.addPreferencesNodeListener(n, listener);
      n.put("k", "v");
      // Putting the value that is already there is not heard. Of the three puts, only the first
      // and third reach the listener, giving eight entries: (n, k, null, v) and (n, k, v, w). The
      // put of x after removal is not heard.
      n.put("k", "v");
      n.put("k", "w");
      access.removePreferencesNodeListener(n, listener);
      n.put("k", "x");
      assertEquals(Arrays.asList(n, "k", null, "v", n, "k", "v", "w"), heard);
    }
  }

  @Test
  public void preferencesListenerHearsItsBundleOnly() throws Exception {
    try (Osgi osgi = new Osgi()) {
      BundleContext a = osgi.client("a"), b = osgi.client("b");
      List<Object> heard = new ArrayList<>();
      ServiceRegistration<PreferencesListener> reg = a.registerService(PreferencesListener.class,
          (node, key, oldValue, newValue) -> heard.addAll(Arrays.asList(node, key, oldValue, newValue)), null);
      Preferences n = prefs(a).getSystemPreferences();
      n.put("k", "v");
      n.put("k", "v");
      // b's change goes only to b's listeners, so a's list gets nothing from it.
      prefs(b).getSystemPreferences().put("k", "b");
      reg.unregister();
      n.put("k", "w");
      assertEquals(Arrays.asList(n, "k", null, "v"), heard);
    }
    // A second framework with mbs.prefs.noevents=true: the registered listener must hear nothing.
    try (Osgi osgi = new Osgi("mbs.prefs.noevents=true")) {
      BundleContext a = osgi.client("a");
      List<Object> heard = new ArrayList<>();
      a.registerService(PreferencesListener.class, (node, key, oldValue, newValue) -> heard.add(key), null);
      prefs(a).getSystemPreferences().put("k", "v");
      assertTrue(heard.isEmpty());
    }
  }

  @Test
  public void dbManagerGoingAndComingBack() throws Exception {
    try (Osgi osgi = new Osgi()) {
      BundleContext a = osgi.client("a");
      Preferences n = prefs(a).getSystemPreferences();
      n.put("before", "1");
      Bundle stubs = osgi.bundle("com.zalnoren.stubs");
      // Stopping the stubs bundle takes away the DBManager. put still works in memory, but flush
      // throws BackingStoreException. Once the stubs bundle is back, one flush writes both the
      // before and the during values.
      stubs.stop();
      n.put("during", "2");
      try {
        n.flush();
        fail();
      } catch (BackingStoreException e) {
        assertEquals("DB unavailable", e.getMessage());
      }
      stubs.start();
      n.flush();
      DB db = osgi.db();
      assertTrue(db.isPresent(new String[] {id(a), "system", "Pr0pS", "before"}));
      assertTrue(db.isPresent(new String[] {id(a), "system", "Pr0pS", "during"}));
    }
  }

  @Test
  public void uninstalledBundlesLoseTheirTree() throws Exception {
    try (Osgi osgi = new Osgi()) {
      BundleContext a = osgi.client("a");
      String[] tree = {id(a)};
      prefs(a).getSystemPreferences().put("k", "v");
      prefs(a).getSystemPreferences().flush();
      DB db = osgi.db();
      a.getBundle().uninstall();
      // Polls up to 100 times at 50 ms, 5 s in all, so the tree may go some time after uninstall
      // returns.
      for (int i = 0; i < 100 && db.isPresent(tree); i++)
        Thread.sleep(50);
      assertFalse(db.isPresent(tree));

      Bundle bundle = osgi.bundle(Osgi.PREFS);
      bundle.stop();
      // Bundle id 999 is not installed. While the bundle is stopped, a tree is written for it, and
      // the start must delete that tree.
      db.setValue(new String[] {"999", "system"}, null, (byte) 0);
      bundle.start();
      assertFalse(db.isPresent(new String[] {"999"}));
    }
  }

  @Test
  public void bundleStopFlushesAndUnregisters() throws Exception {
    try (Osgi osgi = new Osgi()) {
      BundleContext a = osgi.client("a");
      prefs(a).getSystemPreferences().put("k", "v");
      // k was never flushed. Stopping the bundle must write it and unregister both services.
      osgi.bundle(Osgi.PREFS).stop();
      assertNull(a.getServiceReference(PreferencesService.class));
      assertNull(a.getServiceReference(PreferencesAccess.class));
      assertTrue(osgi.db().isPresent(new String[] {id(a), "system", "Pr0pS", "k"}));
    }
  }

  @Test
  public void consolePrintsDebugMessagesOnlyWhenAsked() throws Exception {
    // The debug line appears only with mbs.prefs.console=true.
    assertTrue(flushOutput("mbs.prefs.console=true").contains("Storing node /"));
    assertFalse(flushOutput().contains("Storing node"));
  }

  /**
   * System.out is swapped only around the flush and is restored in finally, even on failure.
   * Resources close before finally runs, so buf also holds what the framework prints while
   * closing.
   */
  private static String flushOutput(String... props) throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    try (Osgi osgi = new Osgi(props)) {
      Preferences n = prefs(osgi.client("a")).getSystemPreferences();
      n.put("k", "v");
      System.setOut(new PrintStream(buf, true));
      n.flush();
    } finally {
      System.setOut(out);
    }
    return buf.toString();
  }
}
