package com.dalvelia.ihe.util;

import com.dalvelia.ihe.xds.query.XdsQueryResult;

/**
 * Content type 
 */
public enum MimeType {
    /**
     * get's loop returns the first constant whose type matches, so order matters where types are
     * shared.
     */
    DCM("application/dicom", "urn:oid:1.2.840.10008.2.6.1", "SOPClassUID", "SOPClassName"),
    KOS("application/dicom", "urn:oid:1.2.840.10008.2.6.1", "1.2.840.10008.5.1.4.1.1.88.59", "Key Object Selection Document"),
    /**
     * XML and CDA share "text/xml", and DCM and KOS share "application/dicom". get tells them
     * apart using the query result.
     */
    XML("text/xml", "MimeType-FormatCode", "xml", "XML"),
    CDA("text/xml", "urn:oid:1.2.40.0.34.5.37", "xml", "CDA"),
    PDF("application/pdf", "MimeType-FormatCode", "pdf", "Adobe pdf"),
    TXT("text/plain", "MimeType-FormatCode", "txt", "TEXT"),
    JPG("image/jpeg", "MimeType-FormatCode", "jpeg", "JPEG");

    /**
     * MIME type
     */
    public String type;

    /**
     * Format code scheme
     */
    public String scheme;

    /**
     * Format code
     */
    public String code;

    /**
     * Format code name
     */
    public String name;

    private MimeType(String type, String formatCodeScheme, String formatCode, String formatCodeName) {
        this.type = type;
        this.scheme = formatCodeScheme;
        this.code = formatCode;
        this.name = formatCodeName;
    }

    /*
     * Refines application/dicom to KOS and text/xml to CDA using the query result.
     */
    public static final MimeType get(XdsQueryResult xdsQueryResult) {
        MimeType mimeType = null;
        String contentType = xdsQueryResult.getMimeType();
        if(DCM.type.equals(contentType)) {
            mimeType = DCM;
        }
        else if(XML.type.equals(contentType)) {
            mimeType = XML;
        }
        else {
            // Not usable for DCM and XML as each of them can represent 2 types
            // DCM : KOS, DICOM object
            // XML : CDA and XML
            MimeType[] mimeTypes = MimeType.values();
            for (int i=0; i<mimeTypes.length; i++) {
                if (mimeTypes[i].type.equals(contentType)) {
                    mimeType = mimeTypes[i];
                    break;
                }
            }
        }
        // Null or unrecognised content types give null.
        if(mimeType == null)
            return null;
        // The KOS and CDA flags refine only the matching base type. A KOS flag on a non-DICOM
        // result has no effect here.
        if(mimeType == DCM) {
            if(xdsQueryResult.isKOS())
                mimeType = KOS;
        }
        else if(mimeType == XML) {
            if(xdsQueryResult.isCDA())
                mimeType = CDA;
        }
        return mimeType;
    }

}
