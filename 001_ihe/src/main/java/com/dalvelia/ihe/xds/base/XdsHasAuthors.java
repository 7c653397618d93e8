/*
 * Declares how an object exposes its list of authors: reading the list, clearing it, and adding an
 * author either ready-built or from its person, role, institutions and specialty.
 */
package com.dalvelia.ihe.xds.base;

import com.dalvelia.ihe.soap.req.ReqSoapAuthor;

import java.util.List;

public interface XdsHasAuthors {
	List<ReqSoapAuthor> getAuthors();
	void clearAuthors();
	ReqSoapAuthor addAuthor(String authorPerson);
	ReqSoapAuthor addAuthor(ReqSoapAuthor author);
	ReqSoapAuthor addAuthor(String authorPerson, String authorRole, String[] authorInstitutions, String authorSpecialty);
}
