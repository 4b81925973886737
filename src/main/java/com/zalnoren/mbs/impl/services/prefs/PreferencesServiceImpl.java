/*
 * The PreferencesService of one client bundle. Its roots are nodes of PreferencesActivator's node
 * class, made by reflection and stored under {"<bundle id>", "system"} and
 * {"<bundle id>", "users", "<name>"}. The user names stored in the DB are read when the service
 * is made.
 */
package com.zalnoren.mbs.impl.services.prefs;

import com.zalnoren.util.propertiesfile.NLS;

import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.service.prefs.Preferences;
import org.osgi.service.prefs.PreferencesService;

/**
 * Each instance serves one bundle; the factory makes it, and its roots are created lazily and then
 * cached. Roots that were never made are seen only through the DB checks in hasSystem and hasUser.
 */
class PreferencesServiceImpl implements PreferencesService {
  private static final String SYSTEM = "system";
  private static final String USERS = "users";

  private final String bundleId;
  /**
   * Stays null when the lookup in the constructor fails. Every createRoot call then throws inside
   * its try block, is logged and returns null.
   */
  private Constructor nodeConstructor;
  private AbstractPrefNode systemRoot;
  /**
   * User root nodes made so far, by user name.
   */
  private final Hashtable userRoots = new Hashtable();
  /**
   * Names of the users stored in the DB or made since.
   */
  private final Vector users = new Vector();

  PreferencesServiceImpl(long bundleId) {
    this.bundleId = String.valueOf(bundleId);
    try {
      // The signature is (parent of the node class, String name, String[] path, boolean).
      // createRoot passes arguments in this same order.
      nodeConstructor = PreferencesActivator.nodeClass.getConstructor(new Class[] {
          PreferencesActivator.nodeClass, String.class, String[].class, boolean.class});
    } catch (Exception e) {
      PreferencesActivator.log.error(Messages.FAIL_INIT_NODE_CONSTRUCTOR, e);
    }
    // With no DB, users starts empty, and the service still hands out roots.
    if (PreferencesActivator.db != null) {
      try {
        // Type 0 asks for every child under {bundleId, "users"}. For bundle 5 that is {"5",
        // "users"}, which lists one name per stored user root.
        String[] names = PreferencesActivator.db.list(new String[] {this.bundleId, USERS}, (byte) 0);
        for (int i = 0; i < names.length; i++)
          users.addElement(names[i]);
      } catch (Exception e) {
        // The throw comes from list, before the loop starts, so users stays empty.
        PreferencesActivator.log.error(NLS.fmt(Messages.FAIL_LOAD_USERS, this.bundleId), e);
      }
    }
  }

  public synchronized Preferences getSystemPreferences() {
    if (systemRoot == null)
      systemRoot = createRoot(new String[] {bundleId, SYSTEM}, Messages.FAIL_CREATE_SYS_ROOT);
    return systemRoot;
  }

  public synchronized Preferences getUserPreferences(String name) {
    AbstractPrefNode root = (AbstractPrefNode) userRoots.get(name);
    if (root == null) {
      // On failure, null is returned and nothing is cached, so the next call for the same name
      // tries again.
      root = createRoot(new String[] {bundleId, USERS, name}, NLS.fmt(Messages.FAIL_CREATE_USER_ROOT, name));
      if (root != null) {
        userRoots.put(name, root);
        // The name may already be in users from the DB read in the constructor. The check keeps
        // getUsers free of duplicates.
        if (!users.contains(name))
          users.addElement(name);
      }
    }
    return root;
  }

  public synchronized String[] getUsers() {
    return AbstractPrefNode.toStringArray(users);
  }

  synchronized boolean hasSystem() {
    // True for a root saved earlier even if this service has not made it yet.
    return systemRoot != null || isStored(new String[] {bundleId, SYSTEM});
  }

  synchronized boolean hasUser(String name) {
    return userRoots.containsKey(name) || isStored(new String[] {bundleId, USERS, name});
  }

  /**
   * Flushes every root made; failures are logged.
   */
  synchronized void flush() {
    if (systemRoot != null) {
      try {
        systemRoot.flush();
      } catch (Exception e) {
        PreferencesActivator.log.error(Messages.FAIL_FLUSH_SYS_ROOT, e);
      }
    }
    // Each root is flushed inside its own try block, so one failing user does not stop the
    // flushing of the others.
    for (Enumeration e = userRoots.keys(); e.hasMoreElements();) {
      String name = (String) e.nextElement();
      try {
        ((Preferences) userRoots.get(name)).flush();
      } catch (Exception ex) {
        PreferencesActivator.log.error(NLS.fmt(Messages.FAIL_FLUSH_USER_ROOT, name), ex);
      }
    }
  }

  /**
   * No DB, or any exception from the DB, counts as not stored.
   */
  private boolean isStored(String[] path) {
    try {
      return PreferencesActivator.db != null && PreferencesActivator.db.isPresent(path);
    } catch (Exception e) {
      return false;
    }
  }

  private AbstractPrefNode createRoot(String[] nameArr, String error) {
    try {
      // The root gets a null parent, an empty name and Boolean.TRUE. nameArr is its full DB path,
      // for example {"5", "users", "ann"} for user ann of bundle 5.
      return (AbstractPrefNode) nodeConstructor.newInstance(new Object[] {null, "", nameArr, Boolean.TRUE});
    } catch (Exception e) {
      PreferencesActivator.log.error(error, e);
      return null;
    }
  }
}
