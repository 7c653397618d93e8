/*
 * Aligns the sending-facility entry in a document's reference ID list with the one configured on
 * the forward rule. correctDocument takes the last rule reference ID ending with the suffix and
 * extracts its OID. The list then replaces entries whose OID differs; each mismatch is noted in
 * corrections and a replacement is counted in stat.
 */
package com.dalvelia.ihe.service.dicomproxy.tools.koscorrection.handler;

import com.dalvelia.ihe.service.dicomproxy.config.ForwardRule;
import com.dalvelia.ihe.service.dicomproxy.tools.koscorrection.ICorrectionHandler;
import com.dalvelia.ihe.service.dicomproxy.tools.koscorrection.Statistics;
import com.dalvelia.ihe.soap.req.ReqSoapSlot;
import com.dalvelia.ihe.xds.base.XdsDocument;

import java.util.List;
import java.util.function.Predicate;

import org.dcm4che3.data.Attributes;

public class SendingFacilityHandler implements ICorrectionHandler {
  public final static String RefIdSuffixSendingFacility = "urn:ts-noebis:sendingFacility";
  public final static String Name = "SendingFacilityHandler";

  @Override
  public String getName() {
    return Name;
  }

  @Override
  public boolean correctDocument(final ForwardRule rule, XdsDocument doc, Attributes sty, Attributes kos, List<Attributes> sers,
                                 Statistics.SiteStatistics stat, final StringBuilder corrections) {
    boolean replaced = false;
    String ruleSndFacility = null;
    String[] ruleReferenceIds = rule.getKosReferencedIds();
    // With no configured IDs there is nothing to compare; if none ends with the suffix,
    // ruleSndFacility stays null, its OID is null and false is returned.
    if(ruleReferenceIds!=null && ruleReferenceIds.length!=0){
      for (String ruleReferenceId : ruleReferenceIds) {
        if (ruleReferenceId.endsWith(RefIdSuffixSendingFacility)) {
          ruleSndFacility = ruleReferenceId;
        }
      }
    }else{
      return false;
    }
    final String ruleOid = this.getOidFromSendingFacility(ruleSndFacility);
    if(ruleOid!=null && !ruleOid.trim().isEmpty()) {
      ReqSoapSlot refIdList = doc.getReferenceIdList();
      if (refIdList != null) {
        // The predicate selects only suffixed entries whose OID differs from the rule OID and
        // appends one note per selected entry.
        replaced = refIdList.replaceValue(ruleSndFacility, new Predicate<String>() {
          @Override
          public boolean test(String t) {
            boolean found = false;
            if(t!=null && t.endsWith(RefIdSuffixSendingFacility)) {
              String oid = getOidFromSendingFacility(t);
              if(!ruleOid.equals(oid)) {
                corrections.append(" [SendingFacility: '")
                        .append(ruleOid)
                        .append("' != '")
                        .append(oid)
                        .append("']");
                found = true;
              }
            }
            return found;
          }
        });
      }
    }
    if(replaced){
      stat.inc(" SndFac");
    }
    return replaced;
  }

  /**
   * Returns the text before the first "^^^&", so "A^^^&B" gives "A"; null or no marker gives null,
   * and a leading marker gives an empty string, which the caller rejects.
   */
  protected String getOidFromSendingFacility(String sndFacilityNew){
    String oid = null;
    if(sndFacilityNew!=null) {
      int index = sndFacilityNew.indexOf("^^^&");
      if(index>=0) {
        oid = sndFacilityNew.substring(0,index);
      }
    }
    return oid;
  }
}
