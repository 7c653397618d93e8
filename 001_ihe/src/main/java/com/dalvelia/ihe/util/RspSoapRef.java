package com.dalvelia.ihe.util;

import com.dalvelia.ihe.soap.rsp.RspSoap;

/**Used to get an instance of RspSoap class*/
public class RspSoapRef {
	
	/**RspSoap object reference*/
	public RspSoap rspSoap;

}
