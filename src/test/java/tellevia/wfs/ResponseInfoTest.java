/*
 * Checks that a response status with a null end time gets a GML endPosition whose
 * indeterminatePosition attribute is unknown.
 */
package tellevia.wfs;

import static org.junit.Assert.assertEquals;

import tellevia.xml.URI;

import java.util.Date;

import org.junit.Test;
import org.w3c.dom.Element;

public class ResponseInfoTest {

	@Test
	public void unknownTimesAreIndeterminatePositions() throws Exception {
		ResponseInfo info = new ResponseInfo(false);
		Element status = info.addResponseStatusToLeaf("t1", new Date(0), null);
		Element end = (Element) status.getElementsByTagNameNS(URI.GML, "endPosition").item(0);
		assertEquals("unknown", end.getAttribute("indeterminatePosition"));
	}
}
