/*
 * Holds one patient identifier with its domain and an optional assigning authority name, plus
 * static filters that narrow an array of identifiers. Both filters follow one pattern: a null or
 * empty input array yields a new empty array, and a missing filter or a lone null filter returns
 * the input array itself. Otherwise matches keeps the entries whose field equals one of the wanted
 * values, in their original order.
 */
package com.dalvelia.ihe.pix.query;

import java.util.ArrayList;

public class PixPatientId {

    /**
     * For example, ids in domains A, B and A filtered by "A" return the first and third entries.
     * Each element and its domain must be non-null, since the domain id is read directly.
     */
    public      static final    PixPatientId[]                      filterByDomainIds(PixPatientId[] patIds, String...domainIds) {

        if(patIds == null || patIds.length == 0) {
            return new PixPatientId[0];
        }

        if(domainIds == null || domainIds.length == 0) {
            return patIds;
        }

        if(domainIds.length == 1 && domainIds[0] == null) {
            return patIds;          // return everything if only null is passed
        }

        ArrayList<PixPatientId>             ret                 = new ArrayList<PixPatientId>();
        for(int i=0;i<patIds.length;i++) {
            if(PixPatientId.matches(patIds[i].getDomain().getId(), domainIds)) {
                ret.add(patIds[i]);
            }
        }

        return ret.toArray(new PixPatientId[ret.size()]);
    }

    /**
     * Identifiers built with the two-argument constructor have a null name, so they are dropped
     * here whenever a real filter is given.
     */
    public      static final    PixPatientId[]                      filterByAssigningAuthorityNames(PixPatientId[] patIds, String...assigningAuthorityNames) {

        if(patIds == null || patIds.length == 0) {
            return new PixPatientId[0];
        }

        if(assigningAuthorityNames == null || assigningAuthorityNames.length == 0) {
            return patIds;
        }

        if(assigningAuthorityNames.length == 1 && assigningAuthorityNames[0] == null) {
            return patIds;          // return everything if only null is passed
        }

        ArrayList<PixPatientId>             ret                 = new ArrayList<PixPatientId>();
        for(int i=0;i<patIds.length;i++) {
            if(PixPatientId.matches(patIds[i].getAssigningAuthorityName(), assigningAuthorityNames)) {
                ret.add(patIds[i]);
            }
        }

        return ret.toArray(new PixPatientId[ret.size()]);
    }

    /**
     * Comparison is exact and case-sensitive. A null value never matches, and a null among several
     * allowed values matches nothing.
     */
    private     static final    boolean                             matches(String value, String[] allowed) {

        if(allowed == null || allowed.length == 0) {
            return true;
        }

        for(int i=0;i<allowed.length;i++) {
            if(value != null && value.equals(allowed[i])) {
                return true;
            }
        }
        return false;
    }



    private     String                                  id;
    private     PixDomain                               domain;
    /**
     * Stays null when the two-argument constructor is used.
     */
    private     String                                  assigningAuthorityName;

    public                                              PixPatientId(String id, PixDomain domain) {
        this(id, domain, null);
    }

    public                                              PixPatientId(String id, PixDomain domain, String assigningAuthorityName) {
        this.id                                         = id;
        this.domain                                     = domain;
        this.assigningAuthorityName                     = assigningAuthorityName;
    }

    public      String                                  getId() {
        return this.id;
    }

    public      PixDomain                               getDomain() {
        return this.domain;
    }

    public      String                                  getAssigningAuthorityName() {
        return assigningAuthorityName;
    }

    /**
     * Nests the domain's own toString, giving for example PixPatientId [id=123] [domain=PixDomain
     * [id=...] [name=...]] [assigningAuthorityName=null].
     */
    @Override
    public      String                                  toString() {

        StringBuilder               sb                  = new StringBuilder(this.getClass().getSimpleName())
                .append(" [id=").append(this.id).append("]")
                .append(" [domain=").append(this.domain).append("]")
                .append(" [assigningAuthorityName=").append(this.assigningAuthorityName).append("]")
                ;

        return sb.toString();
    }
}
