/*
 * Checks JTcpsendUtil.matchNode against the child nodes of a parsed struct element.
 */
package org.telvatro.jtcpsend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class JTcpsendUtilTest {

	@Test
	public void matchNodeFindsChildByNameAndAttributeOrNull() throws Exception {
		NodeList children = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(
						"<struct><data name=\"RET_CODE\">000</data><data name=\"RET_STATUS\">S</data><x/></struct>")))
				.getDocumentElement().getChildNodes();
		// Finds the data child whose name attribute is RET_STATUS, passing over RET_CODE and x.
		assertEquals("S", JTcpsendUtil.matchNode(children, "data", "name", "RET_STATUS").getTextContent());
		assertNull(JTcpsendUtil.matchNode(children, "data", "name", "RET_MSG"));
		// The two-argument form matches by element name only and gives null when no child is named
		// field.
		assertNull(JTcpsendUtil.matchNode(children, "field"));
	}
}
