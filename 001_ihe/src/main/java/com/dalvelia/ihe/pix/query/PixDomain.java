/*
 * Keeps one registry of patient identifier domains keyed by id. Three standard domains fill it
 * when the class loads; any domain built later through a constructor or through get is added too.
 * Every constructor ends by registering the new instance, so building a domain whose id is already
 * present throws. get returns the registered instance, or creates and registers a new one. clear
 * drops all non-standard entries, and all static methods lock on the class.
 */
package com.dalvelia.ihe.pix.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class PixDomain {

    /**
     * Must stay declared before the constants. Static fields initialise in source order, and each
     * constant's constructor puts itself into this map, which must already exist by then.
     */
    private     static final    HashMap<String,PixDomain>		    map                     = new HashMap<>();

    public      static final    PixDomain                           AUSTRIAN_SVNR           = new PixDomain(true, "1.2.40.0.10.1.4.3.1", "AUSTRIAN SVNR");
    public      static final    PixDomain                           NOEMED_XDS              = new PixDomain(true, "1.2.40.0.10.1.6.1.0.1.990.1.1.7.1" , "N\ufffdMED XDS DOMAIN");
    public      static final    PixDomain                           NOEMED_REG              = new PixDomain(true, "1.2.40.0.10.1.6.1.0.1.0.1.1.7.1"   , "N\ufffdMED REG DOMAIN");


    /**
     * Standard domains survive a call, so afterwards get with AUSTRIAN_SVNR's id still returns
     * that constant, while ids of removed domains create fresh entries.
     */
    public      static final synchronized void                      clear() {

        ArrayList<PixDomain>                toRemove                = new ArrayList<>();
        Iterator<PixDomain>                 iterator                = PixDomain.map.values().iterator();
        PixDomain                           d;

        while(iterator.hasNext()) {
            d                               = iterator.next();
            if(!d.isStandard) {
                toRemove.add(d);
            }
        }

        // Removal waits until after the loop because changing the map while iterating its values
        // view would throw ConcurrentModificationException.
        for(PixDomain pd:toRemove) {
            PixDomain.map.remove(pd.id);
        }
    }

    /**
     * Runs from inside each constructor. The check and the put both hold the class lock, so two
     * threads cannot both register the same id.
     */
    private     static final synchronized void                      register(PixDomain domain) {
        if(PixDomain.map.get(domain.id) != null) {
            throw new RuntimeException("PixDomain already registered: " + domain.id);
        }
        PixDomain.map.put(domain.id, domain);
    }

    /**
     * An unknown id yields a new non-standard domain with a null name that is already registered,
     * so a second call with that id returns the same instance.
     */
    public      static final synchronized PixDomain                 get(String id) {
        PixDomain                           ret                     = PixDomain.map.get(id);
        if(ret == null) {
            ret                             = new PixDomain(id);
        }
        return ret;
    }



    private     boolean                                 isStandard;
    private     String                                  id;
    private     String                                  name;

    private                                             PixDomain(String id) {
        this(false, id, null);
    }

    public                                              PixDomain(String id, String name) {
        this(false, id, name);
    }

    private                                             PixDomain(boolean isStandard, String id, String name) {

        this.isStandard                             = isStandard;
        this.id                                     = id;
        this.name                                   = name;

        PixDomain.register(this);
    }

    public      String                                  getId() {
        return id;
    }

    public      String                                  getName() {
        return name;
    }

    @Override
    public      boolean                                 equals(Object other) {
        if(!(other instanceof PixDomain)) {
            return false;
        }
        // Identity rests on id alone, consistent with hashCode: two domains with equal ids but
        // different names are equal.
        return id.equals(((PixDomain)other).id);
    }

    @Override
    public      int                                     hashCode() {
        return id.hashCode();
    }

    @Override
    public      String                                  toString() {

        StringBuilder               sb                  = new StringBuilder(this.getClass().getSimpleName())
                .append(" [id=").append(this.id).append("]")
                .append(" [name=").append(this.name).append("]")
                ;

        return sb.toString();
    }
}
