/*
 * Fixed transaction names. XdsServer and XdsTransaction use Default ("Xds") when none is given,
 * and prefix their log and dump labels with the name, e.g. "Xds-Req".
 */
package com.dalvelia.ihe.xds.base;

public class XdsTransactionName {

   public static final String Default = "Xds";
   public static final String Storno = "XdsStorno";
   public static final String Query = "XdsQuery";
   public static final String Delete = "XdsDelete";
   public static final String Retrieve = "XdsRetrieve";
   public static final String Update = "XdsUpdate";
   public static final String Store = "XdsStore";

}
