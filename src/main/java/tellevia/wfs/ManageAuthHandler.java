/*
 * Parses ManageAuth as a flat list: the root at level 1, and one permission element per child at
 * level 2. Each child becomes a PermissionDirective held in directives. Nothing touches the
 * storage or the permission manager until the root ends. There each directive is written to
 * storage and then to the manager, in document order.
 */
package tellevia.wfs;

import tellevia.auth.Account;
import tellevia.auth.PermissionDirective;
import tellevia.auth.PermissionManager;
import tellevia.auth.PermissionType;
import tellevia.storage_manager.StorageException;
import tellevia.storage_manager.StorageManager;
import tellevia.xml.Lexicon;
import tellevia.xml.URI;
import tellevia.xml.UniversalName;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Answers ManageAuth: each Allow or Deny child (account, typeName) becomes a permission rule that
 * is stored and added to the live PermissionManager. The rules are read first and written when the
 * request ends, so a bad child writes none of them.
 */
public class ManageAuthHandler extends OperationHandler {

	private PermissionManager permissionManager;
	private List<PermissionDirective> directives = new ArrayList<PermissionDirective>();

	public ManageAuthHandler(OutputStream out, XMLReader parser, boolean isTopLevelHandler,
			StorageManager storage, PermissionManager permissionManager) {
		super(out, parser, isTopLevelHandler, storage, Lexicon.MispManageAuthResponse);
		this.permissionManager = permissionManager;
	}

	@Override
	public void xStartElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		if (getCurrentLevel() == 1) {
			start(Lexicon.MispManageAuth, uri, localName);
			return;
		}
		// The child's local name must equal a PermissionType constant name exactly and lie in the
		// MISP namespace. Deeper elements and other names leave type null and are refused.
		PermissionType type = null;
		if (getCurrentLevel() == 2 && URI.MISP.equals(uri)) {
			for (PermissionType t : PermissionType.values()) {
				if (t.name().equals(localName)) {
					type = t;
				}
			}
		}
		if (type == null) {
			throwError("unexpected tag \"" + localName + "\" in ManageAuth.");
		}
		String account = atts.getValue("", "account");
		if (account == null) {
			throwError("attribute account is missing on " + localName + ".");
		}
		UniversalName typeName = null;
		try {
			// Conversion errors are re-raised through throwError so the FAILURE response is
			// written before parsing stops.
			typeName = convertQNameStringToUniversalName(atts.getValue("", "typeName"));
		} catch (SAXException e) {
			throwError(e.getMessage());
		}
		directives.add(new PermissionDirective(type, new Account(account), typeName));
	}

	@Override
	public void xEndElement(String uri, String localName, String qName) throws SAXException {
		// Only the root's end writes anything. Ends of permission elements return here, since
		// their directive was already collected at their start.
		if (getCurrentLevel() != 1) {
			return;
		}
		try {
			for (PermissionDirective d : directives) {
				// For each directive the storage comes first, so a directive the storage refuses
				// never reaches the manager.
				storage.addPermissionRule(d);
				permissionManager.addPermissionRule(d);
			}
			// The storage's latest transaction URI is carried into the response status.
			setMostRecentTransactionURI(storage.getMostRecentTransactionURI());
		} catch (StorageException e) {
			throwError(e.getMessage());
		}
		respond(Collections.<Node>emptyList());
	}
}
