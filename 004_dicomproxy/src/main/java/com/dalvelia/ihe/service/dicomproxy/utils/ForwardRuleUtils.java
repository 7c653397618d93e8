package com.dalvelia.ihe.service.dicomproxy.utils;

import com.dalvelia.ihe.service.dicomproxy.config.ForwardRule;
import com.dalvelia.ihe.service.dicomproxy.config.ProxyAEExtension;

import java.util.ArrayList;
import java.util.List;

/**
 * Selects the forward rules that apply to an association.
 */
public class ForwardRuleUtils {

	/**
	 * A rule without calling AE titles applies to every caller; otherwise the caller must be one of
	 * them. The configured order of the rules is kept.
	 */
	public static List<ForwardRule> filterForwardRulesByCallingAET(ProxyAEExtension proxyAEE, String callingAET) {
		List<ForwardRule> rules = new ArrayList<ForwardRule>();
		for (ForwardRule rule : proxyAEE.getForwardRules()) {
			List<String> callingAETs = rule.getCallingAETs();
			if (callingAETs.isEmpty() || callingAETs.contains(callingAET))
				rules.add(rule);
		}
		return rules;
	}
}
