package com.dalvelia.arc.handler.appc;

/**
 * The APPC codes of a study for its KOS document entry. The KOS registration and the tools pass
 * none (null): the rules here do not ask the code server.
 */
public class AppcContainer {
}
