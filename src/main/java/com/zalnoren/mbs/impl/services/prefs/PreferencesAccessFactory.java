/*
 * Service factory that gives every requesting bundle the one PreferencesAccessImpl it was built
 * with; ungetService keeps no per-bundle state, so releasing does nothing.
 */
package com.zalnoren.mbs.impl.services.prefs;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;

class PreferencesAccessFactory implements ServiceFactory{
    private PreferencesAccessImpl service;
    
    PreferencesAccessFactory ( PreferencesAccessImpl s ){
        service = s;
    }
    
    public Object getService(Bundle caller, ServiceRegistration sReg){
        return service;
    }
    public void ungetService(Bundle bundle, ServiceRegistration registration, Object service){
        
    }
}
