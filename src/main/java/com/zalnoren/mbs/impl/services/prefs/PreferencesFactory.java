/*
 * Service factory that gives every requesting bundle its own PreferencesServiceImpl and makes it
 * known to PreferencesAccessImpl; ungetService flushes the bundle's service and forgets it.
 */
package com.zalnoren.mbs.impl.services.prefs;

import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;

class PreferencesFactory implements ServiceFactory {
  /**
   * The services handed out; the activator's stop sets it to null, so each factory makes a new one.
   */
  static Vector services;
  private final PreferencesAccessImpl paImpl;

  PreferencesFactory(PreferencesAccessImpl paImpl) {
    this.paImpl = paImpl;
    services = new Vector();
  }

  public Object getService(Bundle bundle, ServiceRegistration reg) {
    PreferencesServiceImpl ps = new PreferencesServiceImpl(bundle.getBundleId());
    services.addElement(ps);
    paImpl.add(bundle.getBundleId(), ps);
    return ps;
  }

  public void ungetService(Bundle bundle, ServiceRegistration reg, Object service) {
    ((PreferencesServiceImpl) service).flush();
    services.removeElement(service);
    paImpl.remove(bundle.getBundleId());
  }
}
