/*
 * Follows the PreferencesListener services and keeps them by the id of the bundle that registered
 * them; fireEvent hands a change in a bundle's preferences to that bundle's listeners.
 */
package com.zalnoren.mbs.impl.services.prefs;

import com.zalnoren.mbs.services.prefs.PreferencesListener;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;

import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.prefs.Preferences;

class PreferencesEventManager implements ServiceListener {
  private final BundleContext bc;
  private final Log log;
  /**
   * Bundle id as a String to a Hashtable of ServiceReference to PreferencesListener.
   */
  private final Hashtable listeners = new Hashtable();

  PreferencesEventManager(BundleContext bc, Log log) {
    this.bc = bc;
    this.log = log;
  }

  public synchronized void serviceChanged(ServiceEvent ev) {
    ServiceReference ref = ev.getServiceReference();
    String bundleId = String.valueOf(ref.getBundle().getBundleId());
    Hashtable refs = (Hashtable) listeners.get(bundleId);
    if (ev.getType() == ServiceEvent.REGISTERED) {
      log.debug(NLS.fmt(Messages.PREF_LISTENER_REGGED, bundleId), null);
      Object listener = bc.getService(ref);
      if (listener == null)
        return;
      if (refs == null)
        listeners.put(bundleId, refs = new Hashtable());
      refs.put(ref, listener);
      log.debug(Messages.PREF_LISTENER_ADDED, null);
    } else if (ev.getType() == ServiceEvent.UNREGISTERING && refs != null && refs.remove(ref) != null) {
      log.debug(NLS.fmt(Messages.PREF_LISTENER_UNREGGED, bundleId), null);
      bc.ungetService(ref);
      if (refs.isEmpty())
        listeners.remove(bundleId);
      log.debug(Messages.PREF_LISTENER_REMOVED, null);
    }
  }

  synchronized void removeAllListeners() {
    log.debug(Messages.PREF_LISTENER_REMOVE_ALL, null);
    for (Enumeration e = listeners.elements(); e.hasMoreElements();)
      for (Enumeration refs = ((Hashtable) e.nextElement()).keys(); refs.hasMoreElements();)
        bc.ungetService((ServiceReference) refs.nextElement());
    listeners.clear();
    log.debug(Messages.PREF_LISTENER_REMOVED_ALL, null);
  }

  /**
   * Calls the listeners of the bundle in the caller's thread; a listener's throw is logged.
   */
  void fireEvent(String bundleId, Preferences node, String key, Object oldValue, Object newValue) {
    Object[] ls;
    synchronized (this) {
      Hashtable refs = (Hashtable) listeners.get(bundleId);
      if (refs == null)
        return;
      ls = refs.values().toArray();
    }
    for (int i = 0; i < ls.length; i++) {
      try {
        ((PreferencesListener) ls[i]).preferenceChanged(node, key, oldValue, newValue);
      } catch (Throwable t) {
        log.error(Messages.ERROR_SENDING_EVENT, t);
      }
    }
  }
}
