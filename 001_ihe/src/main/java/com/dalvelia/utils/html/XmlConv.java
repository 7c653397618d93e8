package com.dalvelia.utils.html;

public class XmlConv {

	/** Appends s with the XML special characters written as entities; null appends nothing. */
	public static void encodeAndAppend(StringBuilder sb, String s) {
		if (s == null) {
			return;
		}
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
	}
}
