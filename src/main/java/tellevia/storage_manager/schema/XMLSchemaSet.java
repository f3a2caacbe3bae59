/*
 * Collects schema documents parsed from stored text, skipping any text already added, and records
 * the namespace attribute of each xs:import child. Entries keep their add order.
 */
package tellevia.storage_manager.schema;

import tellevia.storage_manager.StorageException;
import tellevia.xml.Lexicon;
import tellevia.xml.util.ElementUtil;
import tellevia.xml.util.XMLFormatConverter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;

/**
 * Stored schema documents, each once.
 */
public class XMLSchemaSet implements Iterable<XMLSchemaSet.Entry> {

	public static class Entry {
		private Element schema;
		private List<String> importList = new ArrayList<String>();

		private Entry(Element schema) {
			this.schema = schema;
			for (Element e : ElementUtil.getChildElements(schema)) {
				// An import without a namespace attribute is not listed.
				if (Lexicon.XsdImport.matches(e) && e.hasAttribute("namespace")) {
					importList.add(e.getAttribute("namespace"));
				}
			}
		}

		public Element getSchemaElement() {
			return schema;
		}

		/**
		 * The namespaces the schema imports.
		 */
		public List<String> getImportList() {
			return importList;
		}
	}

	private List<Entry> entries = new ArrayList<Entry>();
	/**
	 * Holds the exact texts seen so far. A text that differs only in whitespace counts as new.
	 */
	private Set<String> texts = new HashSet<String>();

	/**
	 * Adds a schema document; null when the same text is in the set already.
	 */
	public Entry add(String schemaText) throws StorageException {
		// The text is recorded before parsing, so a text that fails to parse still counts as seen.
		// A later add of the same text returns null instead of throwing.
		if (!texts.add(schemaText)) {
			return null;
		}
		try {
			Entry entry = new Entry(XMLFormatConverter.stringToDOMElement(schemaText));
			entries.add(entry);
			return entry;
		} catch (TransformerException e) {
			throw new StorageException("stored schema can't be read: " + e.getMessage(), e);
		}
	}

	@Override
	public Iterator<Entry> iterator() {
		return entries.iterator();
	}
}
