/*
 * JAX-RS application under /proxy-application that registers the StowRS resource class and serves
 * the proxy instance as a singleton.
 */
package com.dalvelia.ihe.service.dicomproxy;

import com.dalvelia.ihe.service.dicomproxy.stow.StowRS;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

/**
 * Jax-RS application for StowRS and the proxy singleton.
 */
@ApplicationPath("/proxy-application")
public class ProxyApplication extends Application {
	 
    private static final Set<Class<?>> classes = new HashSet<Class<?>>(1);
    
    public ProxyApplication() {
        // classes is static, so each construction re-adds StowRS; the HashSet ignores the
        // duplicate.
        classes.add(StowRS.class);
    }
    
    @Override
    public Set<Object> getSingletons() {
      return Collections.<Object>singleton( Proxy.getInstance() );
    }
 
    @Override
    public Set<Class<?>> getClasses() {
        return classes;
    }
}
