package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.model.variable;

import com.me.devicemanagement.framework.utility.xml.XMLTag;
import com.me.devicemanagement.framework.utility.xml.meta.Optional;
import com.me.devicemanagement.framework.utility.xml.meta.Tag;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.model.VariableXML;

/**
 * A file named in the main conf's variable_link; it holds only variable definitions.
 */
@Tag("wintre_variable")
public class WintreVariableXML extends XMLTag {
	/**
	 * The tag is optional, so a linked file without a variable element still reads.
	 */
	@Optional
	@Tag
	public VariableXML variable;
}
