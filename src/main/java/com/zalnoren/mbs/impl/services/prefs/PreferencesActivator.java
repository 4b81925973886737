/*
 * Starts and stops the preferences bundle. It sets up the log from framework properties, chooses
 * weak or hard node classes, obtains a private DB from the DBManager service and shares it with
 * PrefNodeImpl through static fields. It then registers the PreferencesAccess and
 * PreferencesService factories on one PreferencesAccessImpl. It follows DBManager registration to
 * flush and drop the DB or to get it again, and it deletes the stored tree of any bundle that is
 * uninstalled or, at start, no longer installed. Stop flushes every service before closing the DB
 * and clearing shared state.
 */
package com.zalnoren.mbs.impl.services.prefs;

import com.zalnoren.mbs.framework.event.SystemListener;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mbs.services.prefs.PreferencesAccess;
import com.zalnoren.mbs.services.prefs.PreferencesListener;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;

import java.io.IOException;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleException;
import org.osgi.framework.BundleListener;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.prefs.PreferencesService;

/**
 * Activator of Preferences service
 *
 */
public class PreferencesActivator implements BundleActivator, ServiceListener, BundleListener, SystemListener
{
  /**
   * Static so other classes of the bundle can reach the framework.
   */
  public static BundleContext bc;
  private ServiceRegistration sReg;
  private ServiceRegistration prefAccReg;
  private PreferencesAccessImpl paImpl;
  
  // supported node classes
  private static final String WEAKREF = "com.zalnoren.mbs.impl.services.prefs.PrefNodeWeak";
  private static final String HARDREF = "com.zalnoren.mbs.impl.services.prefs.PrefNode";
  private ServiceReference sRefDBMan;
  /**
   * Name of the custom DB requested from DBManager and handed back to it.
   */
  private static final String ALIAS = "prefs_owndb";
  
  /**
   * Null while no DBManager or DB is available; PrefNodeImpl's storage calls then throw "DB
   * unavailable".
   */
  static DB db;
  static DBManager dbMan;
  static PrefNodeImpl prefNodeImpl;
  
  
  static Log log;
  static Class nodeClass;
      
  // whether preference events are sent
  static boolean sendEvents = true;
  
  // preferences event manager
  static PreferencesEventManager evtMan;
  
  public void start ( BundleContext bc ) throws Exception
  {
    PreferencesActivator.bc = bc;
    
    // create Log service
    log = new Log(bc, false);
    
    //set log levels
    if(PropertyUtils.getBoolean(bc,"mbs.prefs.debug"))
    {
        log.setLogLevel(4);
    }
    
    if(PropertyUtils.getBoolean(bc,"mbs.prefs.console"))
    {
        log.setPrintLevel(4);
    }
    
    //set node class (default is hard references)
    nodeClass = PropertyUtils.getBoolean(bc,"mbs.prefs.weak") ? Class.forName(WEAKREF) : Class.forName(HARDREF);
    // Hard-reference nodes are chosen unless mbs.prefs.weak is set. initDB must run before
    // PrefNodeImpl is created, because the constructor receives the DB obtained here, which may be
    // null.
    initDB();
    
    prefNodeImpl = new PrefNodeImpl(db);
    
    // events can be disabled by property
    sendEvents = !PropertyUtils.getBoolean(bc,"mbs.prefs.noevents");
    
    // With mbs.prefs.noevents set, evtMan stays null and no PreferencesListener tracking is
    // installed.
    if(sendEvents)
    {
        evtMan = new PreferencesEventManager(bc, log);
        bc.addServiceListener(evtMan, "(objectClass=" + PreferencesListener.class.getName() + ')');
    }

    paImpl = new PreferencesAccessImpl();
    prefAccReg = bc.registerService(PreferencesAccess.class.getName(), new PreferencesAccessFactory(paImpl), null);
    sReg = bc.registerService(PreferencesService.class.getName(), new PreferencesFactory(paImpl), null);
    // The filter sends only DBManager events to serviceChanged; bundle events drive cleanup of
    // uninstalled clients.
    bc.addServiceListener( this,  "(objectClass=" + DBManager.class.getName() +")" );
    bc.addBundleListener(this);
    checkInstalled();
  }
    
    public void stop ( BundleContext bc ) throws BundleException
    {
        if (evtMan != null)
        {
            bc.removeServiceListener(evtMan);
            evtMan.removeAllListeners();
        }
        
        // Pending changes are flushed while the DB is still open; closeDB comes later.
        if (db != null)
            flushAll();
        
        bc.removeServiceListener(this);
        bc.removeBundleListener(this);

        if(sReg != null)
            sReg.unregister();
        
        // With the service list nulled, any later flushAll returns at once.
        PreferencesFactory.services= null;
        
        if ( prefAccReg!=null )
            prefAccReg.unregister();
        
        paImpl.clearAll();
        
        closeDB();
        
        log.close();
        
        prefNodeImpl = null;
        log = null;
    }
  
  // listening for DB manager registration and deregistration
  public void serviceChanged ( ServiceEvent sEv )
  {
    // clean-up resources
    if(sEv.getType() == ServiceEvent.UNREGISTERING)
    {
      // Changes are written before the DB reference is released.
      flushAll();
      closeDB();
    }

    // A newly registered DBManager is looked up again, and initDB also updates PrefNodeImpl.db, so
    // existing nodes use the new DB.
    if(sEv.getType() == ServiceEvent.REGISTERED)
        initDB();
  }

  // listening for removal of clients
  public void bundleChanged ( BundleEvent bEv )
  {
    if ( bEv.getType()==BundleEvent.UNINSTALLED && db != null)
    {
      // Each bundle's preferences live under a top-level entry named by its decimal id, so for
      // bundle 42 the subtree {"42"} is deleted.
      String[] toDel = new String[]{String.valueOf(bEv.getBundle().getBundleId())};

      try
      {
        PreferencesActivator.db.delete( toDel );
      }
      catch(IOException e)
      {
        PreferencesActivator.log.error(NLS.fmt("[Prefs][PreferencesActivator] can't delete preferences for {0}", bEv.getBundle()), e);
      }
    }
  }
  
  private void flushAll()
  {
    if(PreferencesFactory.services == null)
      return;
    
    for(int i = 0; i < PreferencesFactory.services.size(); i++)
      ((PreferencesServiceImpl)PreferencesFactory.services.elementAt(i)).flush();
  }
  
  private void checkInstalled(){
      if (db!=null ){
          try {
              // Lists the top-level names, each a bundle id, and deletes those whose bundle the
              // framework no longer knows; one IO error ends the scan.
              String[] bundles = db.list(new String[]{},(byte)0);
              for ( int i=0; i<bundles.length; i++ ){
                  long bId =  new Long(bundles[i]).longValue();
                  if ( bc.getBundle(bId)==null ){
                      String[] toDel = new String[]{bundles[i]};
                      db.delete( toDel );
                  }
                  
              }
          }catch(IOException e){
              log.error(Messages.FAILED_DB_OPERATION ,e);
          }
      }
  }
  
  public boolean timeoutOccured()
  {
    // Always reports that no timeout occurred.
    return false;
  }
  
  private final void closeDB()
  {
    // The custom DB is released before the DBManager service, and every static DB reference,
    // PrefNodeImpl.db included, is cleared even when the release fails.
    if (dbMan != null) 
      try
      {
        dbMan.ungetCustomDB(ALIAS);
      }
      catch (IOException ioExc)
      {
        log.error(Messages.FAILED_DB_CLOSE, ioExc);
      }
    if (sRefDBMan != null)
      bc.ungetService(sRefDBMan);
    
    this.sRefDBMan = null;
    dbMan = null;
    db = null;
    PrefNodeImpl.db = null;
  }
  
  private final void initDB()
  {
    // Leaves db unchanged when no DBManager is registered or the service is null; a getCustomDB
    // failure is only logged.
    this.sRefDBMan = bc.getServiceReference(DBManager.class.getName());
    if (sRefDBMan != null)
    {
      dbMan = (DBManager)bc.getService(sRefDBMan);
      if (dbMan != null)
      {
        try
        {
          db = dbMan.getCustomDB(ALIAS);
          PrefNodeImpl.db = db;
        }
        catch (IOException ioe)
        {
          log.error(Messages.FAILED_DB_INIT, ioe);
        }
      }
    }
  }

}
