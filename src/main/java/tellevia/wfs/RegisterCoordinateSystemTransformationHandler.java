/*
 * Reads each AffineTransformation child: its attributes are copied and its text gathered while it
 * is open. When it ends they are parsed into an AffineCoordinateSystemTransformation kept in
 * transformations. The root's end then registers them in order and responds. matrix is non-null
 * only while a child is open, which is how xCharacters tells matrix text from text between
 * children.
 */
package tellevia.wfs;

import tellevia.geometry.AffineCoordinateSystemTransformation;
import tellevia.geometry.CoordinateSystem;
import tellevia.geometry.CoordinateSystemTransformation;
import tellevia.storage_manager.StorageException;
import tellevia.storage_manager.StorageManager;
import tellevia.util.ParseException;
import tellevia.util.TextUtil;
import tellevia.xml.Lexicon;
import tellevia.xml.UniversalName;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Answers RegisterCoordinateSystemTransformation: each AffineTransformation child (id, source,
 * target, sourceDimension, targetDimension, optional error; its text the matrix as encode writes
 * it) is registered in the storage. All children are parsed before the first is stored.
 */
public class RegisterCoordinateSystemTransformationHandler extends OperationHandler {

	/**
	 * Parsed but not yet stored, filled as each child ends.
	 */
	private List<CoordinateSystemTransformation> transformations = new ArrayList<CoordinateSystemTransformation>();
	/**
	 * Copy of the open child's attributes, kept because the parser's Attributes object is only
	 * valid during its startElement event.
	 */
	private Attributes attributes = null;
	private StringBuilder matrix = null;

	public RegisterCoordinateSystemTransformationHandler(OutputStream out, XMLReader parser,
			boolean isTopLevelHandler, StorageManager storage) {
		super(out, parser, isTopLevelHandler, storage, Lexicon.MispRegisterCoordinateSystemTransformationResponse);
	}

	@Override
	public void xStartElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		if (getCurrentLevel() == 1) {
			start(Lexicon.MispRegisterCoordinateSystemTransformation, uri, localName);
		} else if (getCurrentLevel() == 2
				&& Lexicon.MispAffineTransformation.getUniversalName().equals(new UniversalName(uri, localName))) {
			attributes = new AttributesImpl(atts);
			matrix = new StringBuilder();
		} else {
			throwError("unexpected tag \"" + localName + "\" in RegisterCoordinateSystemTransformation.");
		}
	}

	@Override
	public void xCharacters(char[] ch, int offset, int length) {
		// Text outside a child, such as whitespace between children, is ignored because matrix is
		// null there. Text may arrive in several chunks, so it is appended.
		if (matrix != null) {
			matrix.append(ch, offset, length);
		}
	}

	@Override
	public void xEndElement(String uri, String localName, String qName) throws SAXException {
		// xStartElement refuses any other child and any deeper element, so every end at level 2 is
		// an AffineTransformation and every other end is the root's.
		if (getCurrentLevel() == 2) {
			// Both dimensions are read before the constructor call, so a missing or non-numeric
			// dimension is reported before id, source or target.
			long sourceDim = dimension("sourceDimension");
			long targetDim = dimension("targetDimension");
			try {
				transformations.add(new AffineCoordinateSystemTransformation(required("id"),
					new CoordinateSystem(required("source")), new CoordinateSystem(required("target")), sourceDim,
					targetDim, TextUtil.parseMatrixValue(matrix.toString(), sourceDim, targetDim + 1),
					attributes.getValue("", "error")));
			} catch (ParseException e) {
				throwError(e.getMessage());
			}
			// Reset so that text after this child is not appended to a finished matrix.
			matrix = null;
			return;
		}
		try {
			// Registration starts only after every child has parsed, so a malformed child stores
			// none. A storage failure midway goes through throwError, which calls
			// storage.rollback.
			for (CoordinateSystemTransformation t : transformations) {
				storage.registerCoordinateSystemTransformation(t);
			}
			setMostRecentTransactionURI(storage.getMostRecentTransactionURI());
		} catch (StorageException e) {
			throwError(e.getMessage());
		}
		respond(Collections.<Node>emptyList());
	}

	private String required(String name) throws SAXException {
		// Returns the named attribute of the current child. When it is absent, throwError raises
		// an error naming it, so the return is reached only with a value.
		String value = attributes.getValue("", name);
		if (value == null) {
			throwError("attribute " + name + " is missing on AffineTransformation.");
		}
		return value;
	}

	private long dimension(String name) throws SAXException {
		String value = required(name);
		try {
			// Surrounding whitespace is trimmed, so " 3 " gives 3. "x" raises an error, so the 0
			// below is never returned.
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			throwError(name + " \"" + value + "\" is not a number.");
			return 0;
		}
	}
}
