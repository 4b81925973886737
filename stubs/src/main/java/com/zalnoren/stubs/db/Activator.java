/*
 * Stand-in for the activator of the maker's DB library, which cannot be had: registers a
 * MemDBManager as the DBManager service, and on stop unregisters it and writes every DB.
 */
package com.zalnoren.stubs.db;

import com.zalnoren.mbs.services.db.DBManager;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator {
  private MemDBManager manager;
  private ServiceRegistration<?> reg;

  public void start(BundleContext bc) {
    manager = new MemDBManager(bc);
    reg = bc.registerService(DBManager.class.getName(), manager, null);
  }

  public void stop(BundleContext bc) throws Exception {
    reg.unregister();
    manager.writeAll();
  }
}
