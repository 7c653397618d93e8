package com.dalvelia.ihe.codeserver;

import com.dalvelia.utils.https.HttpClientCfg;

import java.util.Map;

/**
 * HTTP configurations for Code Query server (like RX code service).
 *
 * Configurations (Enhancements) add the following entries to HttpClientCfg:
 * <pre>
 * <li>parseSingleResult - Parse only the first result, that means the result will look like:
 * <pre>
 * {@code
 * 		<?xml version="1.0" encoding="UTF-8"?>
 * 		<FHIR-Bundle>
 * 		  <entry>
 * 		    <resource>
 * 		      <Coding>
 * 		        <text value="Test Text"/>
 * 		        <code value="Test Code"/>
 * 		        <display value="Test Display"/>
 * 		      </Coding>
 * 		    </resource>
 * 		  </entry>
 * 		</FHIR-Bundle>
 * }
 * </pre>
 * or
 *
 * <pre>
 * {@code
 * 		{
 * 		  "entry":[{
 * 		    "resource":{
 * 		      "text":"Test Text",
 * 		      "code":"Test Code",
 * 		      "display":"Test Display"
 * 		    }
 * 		  }]
 * 		}
 * }
 * </pre>
 *
 */
public class CodeQueryServerCfg extends HttpClientCfg {

    /*
     * Constants:
     */

    protected static final String DefaultValueParseSingleResult = "false";

    /*
     * Variables:
     */

    protected boolean parseSingleResult;


    /*
     * Constructors:
     */

    /**
     * Creates a new configuration with default values.
     */
    public CodeQueryServerCfg() {
        // Delegates with a null map so both constructors share one initialisation path.
        this(null);
    }

    /**
     * Creates a new configuration and sets the value from the given configuration.
     * In this implementation a sub-set oft the given entries will be used
     *
     * @param genericCfg
     *            - Configuration
     */
    public CodeQueryServerCfg(Map<String, String> genericCfg) {
        // The superclass is set up first; only then are this class's own entries read.
        super(genericCfg);
        // setValues is static, so this call always binds to CodeQueryServerCfg.setValues. A
        // subclass's static setValues hides it rather than overriding it, and the subclass calls
        // its own afterwards.
        setValues(this, genericCfg);
    }

    /**
     * Sets value from configuration to given this
     *
     * @param cfg
     *            - This to sets config-data in
     * @param genericCfg
     *            - Configuration
     */
    protected static void setValues(CodeQueryServerCfg cfg, Map<String, String> genericCfg) {
        // Default "false" leaves single-result parsing off unless it is configured.
        String parseSingleResult = getCfgValue(genericCfg, "parseSingleResult", DefaultValueParseSingleResult);
        // On null the field keeps its current value, which is false for a new instance.
        if (parseSingleResult != null) {
            // parseBoolean yields true only for "true", ignoring case; any other text, e.g. "yes"
            // or "1", gives false.
            cfg.parseSingleResult = Boolean.parseBoolean(parseSingleResult);
        }
    }


    /*
     * Getter / Setter:
     */

    /**
     * Gets the bolean indicating the result should only be the first one or everything which the server provides.
     *
     * @return {@code true} - return only the first result {@code false} - return everything
     */
    public boolean isParseSingleResult() {
        return parseSingleResult;
    }

    /**
     * Sets the boolean indicating the result should only be the first one or everything which the server provides.
     * 
     * @param parseSingleResult
     *            - {@code true} - return only the first result {@code false} - return everything
     */
    public void setParseSingleResult(boolean parseSingleResult) {
        this.parseSingleResult = parseSingleResult;
    }

}
