package com.dalvelia.ihe.xml;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class XmlNodeFromFile extends XmlNode {
    private String content;

    public XmlNodeFromFile(File file) throws IOException {
        super("");
        byte[] bytes = Files.readAllBytes(file.toPath());
        // The bytes are decoded with the platform default charset.
        content = new String(bytes);
    }

    /**
     * Appends the file content verbatim, with no indent, newline or empty check.
     */
    @Override
    protected void write(StringBuilder sb, int indent) {
        sb.append(content);
    }
}
