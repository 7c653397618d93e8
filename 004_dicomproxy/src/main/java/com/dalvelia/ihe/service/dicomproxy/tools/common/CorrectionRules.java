/*
 * Builds correction rules from the proxy device's configuration. A forward rule qualifies when it
 * has archive handlers and is selected, either by its exact common name or by the word "all"; it
 * is stored under that name. A rule whose KOS merging rule is Proxy queries its own first
 * destination AE. Any other rule queries the first destination of its back rule, found through
 * resolveBackRule, and is left out when no back rule resolves. The map form returns that result as
 * is; the list form copies its values and sorts them by rule name.
 */
package com.dalvelia.ihe.service.dicomproxy.tools.common;

import com.dalvelia.arc.handler.config.kos.KosAEExtension;
import com.dalvelia.ihe.service.dicomproxy.config.ForwardRule;
import com.dalvelia.ihe.service.dicomproxy.config.ProxyAEExtension;
import com.dalvelia.ihe.service.dicomproxy.tools.koscorrection.QueryInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dcm4che3.conf.api.ApplicationEntityCache;
import org.dcm4che3.net.ApplicationEntity;
import org.dcm4che3.net.CompatibleConnection;
import org.dcm4che3.net.Device;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CorrectionRules
{
	private static final Logger Log = LoggerFactory.getLogger(CorrectionRules.class);
	
	//map to list
	public static List<CorrectionRule> createCorrectionRulesList( ApplicationEntityCache aeCache, Device deviceProxy, Set<String> selRules ) throws Exception
	{
		List<CorrectionRule> rules = new ArrayList<CorrectionRule>();
		Iterator<CorrectionRule> itr = createCorrectionRules(aeCache, deviceProxy, selRules).values().iterator();
		while(itr.hasNext()) {
			rules.add(itr.next());
		}
		// Sorting uses CorrectionRule.compareTo, so the list is ordered by forward rule common
		// name.
		Collections.sort(rules);

		return rules;
	}
	
	//map to map
	public static Map<String, CorrectionRule> createCorrectionRulesMap( ApplicationEntityCache aeCache, Device deviceProxy, Set<String> selRules ) throws Exception
	{
		return createCorrectionRules(aeCache, deviceProxy, selRules);
	}
	
	//select rules and identify query AE/AET for each rule (CallingRAET -> QueryRAE.QueryRAET)
	protected static Map<String, CorrectionRule> createCorrectionRules( ApplicationEntityCache aeCache, Device deviceProxy, Set<String> selRules ) throws Exception
	{
		// The "all" entry selects every rule with archive handlers; other entries must match a
		// rule's common name exactly.
		boolean all = selRules.contains("all");
		Map<String, CorrectionRule> rules = new HashMap<String, CorrectionRule>();

		Iterator<ApplicationEntity> aes = deviceProxy.getApplicationEntities().iterator();
		while (aes.hasNext())
		{
			ApplicationEntity ae = aes.next();
			ProxyAEExtension proxyAEE = ae.getAEExtension(ProxyAEExtension.class);
			// An AE without the proxy extension has no forward rules, so it adds nothing.
			if( proxyAEE == null )
				continue;

			List<ForwardRule> fwdRules = proxyAEE.getForwardRules();
			for( int i = 0; i < fwdRules.size(); i++ )
			{
				ForwardRule fwdRule = fwdRules.get(i);
				
				String fwdRuleName = fwdRule.getCommonName();
				List<String> handlers = fwdRule.getArcHandlers();
				if( handlers==null || handlers.isEmpty( ) )
					continue; //consider rules with archive handlers only
				
				boolean rule_selected = all || selRules.contains( fwdRuleName );
				if( rule_selected==false )
					continue;
				
				List<String> fwdAETs = fwdRule.getDestinationAETitles();
				// Only the first destination AET is used; an empty destination list makes get(0)
				// throw.
				String fwdAET = fwdAETs.get( 0 );
				
				KosAEExtension.MergingRule mergingRule = fwdRule.getKosMergingRule();
				if( mergingRule == KosAEExtension.MergingRule.Proxy )
				{
					//query the destination of the rule itself
					ApplicationEntity remote = aeCache.findApplicationEntity( fwdAET );
					CompatibleConnection conn = ae.findCompatibleConnection(remote);
					
					// The calling AET comes from the rule's dcmUseCallingAET and may be null;
					// ConnectionAssociationSource then sends the local AE's own title.
					QueryInfo qInfo = new QueryInfo( ae, fwdRule.getUseCallingAET( ), remote, conn );
					if( Log.isDebugEnabled() )
						Log.debug(fwdRuleName + " [PROXY] " + qInfo);
					// Entries are keyed by common name, so when two AEs have rules with the same
					// name, only the one seen last remains.
					rules.put(fwdRuleName, new CorrectionRule(fwdRule, qInfo, "PROXY"));
				}
				else
				{
					//query the destination of the referencing back rule
					ForwardRule bckRule = resolveBackRule( deviceProxy, fwdRule );
					if( bckRule != null )
					{
						// The back rule's first destination is queried, not this rule's; the
						// calling AET also comes from the back rule.
						ApplicationEntity remote = aeCache.findApplicationEntity( bckRule.getDestinationAETitles( ).get( 0 ) );
						CompatibleConnection conn = ae.findCompatibleConnection(remote);
						
						QueryInfo qInfo = new QueryInfo( ae, bckRule.getUseCallingAET( ), remote, conn );
						if( Log.isDebugEnabled() )
							Log.debug(bckRule + " [ROUTER] " + qInfo);
						// The label records the back rule's name, e.g. "ROUTER (rule-b)", and
						// toString shows it in the last column.
						rules.put(fwdRuleName, new CorrectionRule(fwdRule, qInfo, "ROUTER (" + bckRule.getCommonName() + ")"));
					}
				}
			}
		}

		return rules;
	}

	/**
	 * The back rule is the single forward rule of the AE whose title equals this rule's calling
	 * AET. Returns null when the calling AET is null, no proxy AE matches, or that AE has no rule or
	 * more than one; only the first matching AE is checked.
	 */
	protected static ForwardRule resolveBackRule( Device deviceProxy, ForwardRule xdsRule ) throws Exception
	{
		String callingAET = xdsRule.getUseCallingAET();
		if( callingAET == null )
		{
			// With no calling AET there is no AE title to match against, so no back rule can be
			// found.
			System.out.println("Can not identify back rule. dcmUseCallingAET == null for rule " + xdsRule.getCommonName() );
			return null;
		}
		Iterator<ApplicationEntity> aes = deviceProxy.getApplicationEntities().iterator();
		while (aes.hasNext())
		{
			ApplicationEntity ae = aes.next();
			if( callingAET.equals(ae.getAETitle()) )
			{
				ProxyAEExtension proxyAEE = ae.getAEExtension(ProxyAEExtension.class);
				if( proxyAEE == null )
					break;
				List<ForwardRule> fwdRules = proxyAEE.getForwardRules();
				// Example: the rule's calling AET is "A" and AE "A" holds rules R1 and R2; the
				// first two names are printed and null is returned.
				if( fwdRules.size( ) > 1 )
				{
					System.out.println("Back rule ambigous for rule " + xdsRule.getCommonName() +
									 " resolving to " + fwdRules.get(0).getCommonName() + ", " + fwdRules.get(1).getCommonName() + ",...");
					return null; //more than 1 back rule exists
				}
				if( fwdRules.isEmpty( ) )
				{
					System.out.println("No back rule found for rule: " + xdsRule.getCommonName() );
					return null;
				}
				return fwdRules.get(0);
			}
		}
		
		// Reached when no AE title equals the calling AET, or when the first matching AE lacks the
		// proxy extension.
		System.out.println("No back rule found for rule: " + xdsRule.getCommonName() );
		return null;
	}			   
}
