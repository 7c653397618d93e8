/*
 * Carries one patient as found by a PIX or PDQ query: an array of identifiers and a demographics
 * object, either of which may be null. The constructors and setters store the given references
 * directly, and toString prints only the identifiers.
 */
package com.dalvelia.ihe.pixpdq;

import com.dalvelia.ihe.pix.query.PixPatientId;

public class PixPdqPatient {

    protected       PixPatientId[]                          patientIds;
    protected       PixPatientDemographics                  demographics;

    public                                                  PixPdqPatient() {
    }

    public                                                  PixPdqPatient(PixPatientId[] patientIds) {
        this(patientIds, null);
    }

    public                                                  PixPdqPatient(PixPatientDemographics demographics) {
        this(null, demographics);
    }

    public                                                  PixPdqPatient(PixPatientId[] patientIds, PixPatientDemographics demographics) {
        this.patientIds                                     = patientIds;
        this.demographics                                   = demographics;
    }

    public          PixPatientId[]                          getPatientIds() {
        return patientIds;
    }

    public          void                                    setPatientIds(PixPatientId[] patientIds) {
        this.patientIds                                     = patientIds;
    }

    public      PixPatientDemographics                      getDemographics() {
        return this.demographics;
    }

    public      void                                        setDemographics(PixPatientDemographics demographics) {
        this.demographics                                   = demographics;
    }

    @Override
    public      String                                      toString() {

        // With two ids the output is the header line PatientIds followed by each id's toString on
        // its own line, every line ending in a newline. A null or empty array gives PatientIds
        // then Empty with no final newline, and demographics are never printed.
        StringBuilder       sb                              = new StringBuilder(0);

        sb.append("PatientIds");
        sb.append("\n");
        if(patientIds != null && patientIds.length > 0) {
            for(int i=0;i<patientIds.length;i++) {
                sb.append(patientIds[i]);
                sb.append("\n");
            }
        } else {
            sb.append("Empty");
        }
        return sb.toString();
    }
}
