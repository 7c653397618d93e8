/*
 * Node whose output is the raw UTF-8 text of a file, read once when the node is created.
 */
package com.dalvelia.ihe.xml;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class XmlNodeFromFile extends XmlNode {
    private String content;

    public XmlNodeFromFile(File file) throws IOException {
        // The empty tag is never written, since write is overridden.
        super("");
        byte[] bytes = Files.readAllBytes(file.toPath());
        // The bytes are decoded as UTF-8.
        content = new String(bytes, StandardCharsets.UTF_8);
    }

    @Override
    protected void write(StringBuilder sb, int indent) {
        sb.append(content);
    }
}
