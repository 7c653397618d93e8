/*
 * Lists two matching algorithm names; PdqQuerySoapReq sends the name of QARA.
 */
package com.dalvelia.ihe.pdq.query;

public enum  PDQMatchingAlgorithm
{
    QARD,
    QARA
}
