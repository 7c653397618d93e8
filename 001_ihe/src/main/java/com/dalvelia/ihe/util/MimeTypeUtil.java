/*
 * Maps MIME types to short uppercase type labels and to lowercase file extensions built from those
 * labels. Query results are first checked for KOS and CDA; retrieve objects and plain strings use
 * only the MIME string.
 */
package com.dalvelia.ihe.util;

import com.dalvelia.ihe.xds.query.XdsQueryResult;
import com.dalvelia.ihe.xds.retrieve.XdsRetrieveObject;

public class MimeTypeUtil {

    /**
     * KOS is tested before CDA, and both take priority over the MIME string.
     */
    public final static String getType(XdsQueryResult xdsQueryResult) {
        if(xdsQueryResult.isKOS())
            return "KOS";
        if(xdsQueryResult.isCDA())
            return "CDA";
        return getType(xdsQueryResult.getMimeType());
    }

    public final static String getType(XdsRetrieveObject xdsRetrieveObject) {
        return getType(xdsRetrieveObject.getMimeType());
    }

    public final static String getType(String mimeType) {
        if("application/pdf".equals(mimeType))
            return "PDF";
        else if("application/dicom".equals(mimeType))
            return "DCM";
        else if("image/jpeg".equals(mimeType))
            return "JPG";
        else if("text/xml".equals(mimeType))
            return "XML";
        else if("text/plain".equals(mimeType))
            return "TXT";
        // An unknown or null MIME type gives "BIN", so getFileExtension always returns an
        // extension: ".bin" in that case, ".pdf" for "application/pdf".
        return "BIN";
    }

    /**
     * Only the MIME string is used here, so a KOS query result gets ".dcm", not ".kos".
     */
    public final static String getFileExtension(XdsQueryResult xdsQueryResult) {
        return getFileExtension(xdsQueryResult.getMimeType());
    }

    public final static String getFileExtension(XdsRetrieveObject xdsRetrieveObject) {
        return getFileExtension(xdsRetrieveObject.getMimeType());
    }

    public final static String getFileExtension(String mimeType) {
        return "." + getType(mimeType).toLowerCase();
    }

}
