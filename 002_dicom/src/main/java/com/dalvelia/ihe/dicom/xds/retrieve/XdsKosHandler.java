/*
 * Collects DICOM datasets fetched from an XDS retrieve, keyed by document unique id. retrieve
 * parses only application/dicom content into the shared map, and the getters then read that map by
 * id or all at once.
 */
package com.dalvelia.ihe.dicom.xds.retrieve;

import com.dalvelia.ihe.xds.retrieve.XdsRetrieveHandler;
import com.dalvelia.ihe.xds.retrieve.XdsRetrieveObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.io.DicomInputStream;

public class XdsKosHandler implements XdsRetrieveHandler {

    protected Map<String, Attributes> dcmObjs = new HashMap<String, Attributes>();

    @Override
    public boolean retrieve(XdsRetrieveObject obj, InputStream in) throws IOException {
        // Any other mime type returns false without reading the stream.
        if (!"application/dicom".equals(obj.getMimeType()))
            return false;
        DicomInputStream dIn = new DicomInputStream(in);
        Attributes dcmObj = dIn.readDataset();
        dIn.close();
        // A repeated document id replaces the earlier dataset.
        dcmObjs.put(obj.getDocumentUniqueId(), dcmObj);
        return true;
    }

    public Attributes getDcmObj(String docUid) {
        // Returns null for an id never stored.
        return dcmObjs.get(docUid);
    }

    public Iterator<Attributes> getDcmObjItr() {
        // HashMap gives no defined order, so datasets need not come back in retrieval order.
        return dcmObjs.values().iterator();
    }

}
