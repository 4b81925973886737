package com.zalnoren.mbs.impl.services.prefs;

import com.zalnoren.mbs.services.prefs.PreferencesAccess;
import com.zalnoren.mbs.services.prefs.PreferencesNodeListener;
import com.zalnoren.util.propertiesfile.NLS;

import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.service.prefs.Preferences;
import org.osgi.service.prefs.PreferencesService;

/**
 * Administrative view over the PreferencesService instances that bundles have obtained, keyed by
 * bundle id. It lets a caller read another bundle's system or user roots, list its users and
 * attach node listeners. An id with no entry makes the lookups throw IllegalArgumentException.
 * Existing roots are returned, and absent ones give null rather than being created.
 */
class PreferencesAccessImpl implements PreferencesAccess {

    
    /**
     * Maps a Long bundle id to that bundle's service; add fills it, and stop clears it through
     * clearAll. checkBundle casts each value to PreferencesServiceImpl.
     */
    private Hashtable services = new Hashtable();
    
    public Preferences getSystemPreferences ( long bundleId )  throws IllegalArgumentException{
        PreferencesServiceImpl pImpl = checkBundle(bundleId);
        Preferences res = null;
        if ( pImpl!=null )
            res = pImpl.hasSystem()?pImpl.getSystemPreferences() : null;
        return res;
    }
    
    public Preferences getUserPreferences ( long bundleId, String name ) throws IllegalArgumentException {
        PreferencesServiceImpl pImpl = checkBundle(bundleId);
        Preferences res = null;
        if ( pImpl!=null )
            res = pImpl.hasUser(name)?pImpl.getUserPreferences(name):null;
        return res;
    }
    
    public String[] getUsers ( long bundleId )  throws IllegalArgumentException {
        PreferencesServiceImpl pImpl = checkBundle(bundleId);
        return pImpl.getUsers();
    }
    
    public long[] getClientBundles (){
        // The array is sized from size() and filled in key enumeration order, so ids come in no
        // fixed order.
        long[] res = new long[services.size()]; 
        Enumeration keys = services.keys();
        for ( int i=0; keys.hasMoreElements(); i++ ){
            res[i] = ((Long)keys.nextElement()).longValue();
        }
        return res;
    }
    
    /**
     * preference must be an AbstractPrefNode, or the cast throws ClassCastException.
     */
    public void addPreferencesNodeListener ( Preferences preference, PreferencesNodeListener listener ){
        ((AbstractPrefNode) preference).listeners.add( listener);
        ((AbstractPrefNode) preference).addedListener = true;
    }
    
    public void removePreferencesNodeListener ( Preferences preference, PreferencesNodeListener listener ){
        ((AbstractPrefNode) preference).listeners.remove(listener);
        ((AbstractPrefNode) preference).addedListener = false;
    }
    
    void add ( long bundleId, PreferencesService ps){
        services.put( new Long(bundleId), ps );
    }
    
    void remove ( long bundleId )  {
        services.remove(new Long(bundleId));
    }
    
    void clearAll (){
        services.clear();
    }
    
    private PreferencesServiceImpl checkBundle ( long bid ) throws IllegalArgumentException{
        // Wrapping the id in a Long matches the keys stored by add.
        Long l =  new Long(bid);
        Object res = services.get(l);
        if ( res==null )
            throw new IllegalArgumentException(NLS.fmt(Messages.BUNDLE_NOT_USING_PREFS, l));
        return (PreferencesServiceImpl)res; 
    }
    
}
