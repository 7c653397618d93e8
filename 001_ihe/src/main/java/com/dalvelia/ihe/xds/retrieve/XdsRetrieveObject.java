/*
 * Holds the document id, repository id and mime type read from one DocumentResponse element when
 * the object is constructed. It also holds a content encoding that XdsRetrieveServer sets later
 * from the matching MIME part's header, just before the handler receives the object. toString
 * prints all four values for log messages.
 */
package com.dalvelia.ihe.xds.retrieve;

import com.dalvelia.ihe.soap.rsp.RspSoapNode;
import com.dalvelia.ihe.soap.rsp.error.RspSoapException;
import com.dalvelia.ihe.util.IheXmlUtil;

import org.w3c.dom.Element;

public class XdsRetrieveObject extends RspSoapNode
{
	private String id;
	private String repositoryUniqueId;
	private String mimeType;
	/**
	 * Stays null until setContentEncoding is called, and stays null if the part carries no such
	 * header.
	 */
	private String contentEncoding;
	
	public XdsRetrieveObject(Element elem) throws RspSoapException
	{
		super(elem);
		
		id = IheXmlUtil.getText(getElement("DocumentUniqueId"));
		repositoryUniqueId = IheXmlUtil.getText(getElement("RepositoryUniqueId"));
		mimeType = IheXmlUtil.getText(getElement("mimeType"));		
	}

	public String getRepositoryUniqueId(){

		return this.repositoryUniqueId;
	}

	public String getDocumentUniqueId(){

		return this.id;
	}

	public String getMimeType(){

		return this.mimeType;
	}
	
	public String getContentEncoding(){

		return this.contentEncoding;
	}
	
	public void setContentEncoding(String contentEncoding){

		this.contentEncoding = contentEncoding;
	}
	
	@Override
	public String toString(){
	
		StringBuilder sb = new StringBuilder();
		sb.append(getClass().getSimpleName());
		sb.append(" [id=");
		sb.append(getDocumentUniqueId());
		sb.append("] [repoId=");
		sb.append(getRepositoryUniqueId());
		sb.append("] [mimeType=");
		sb.append(getMimeType());
		sb.append("] [encoding=");
		sb.append(getContentEncoding());
		sb.append(']');
		
		return sb.toString();
	}
}
