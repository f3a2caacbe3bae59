/*
 * Abstract node of a filter predicate tree. Subclasses supply the SQL expression and
 * detailedCheck, which tests a feature DOM node against the predicate. The base class holds the
 * context that subclasses read through the protected getters: storage, type name, type definition
 * and coordinate transformation. It also holds the node's list of child predicates.
 */
package tellevia.wfs.filter;

import tellevia.geometry.TransformationContext;
import tellevia.storage_manager.StorageManager;
import tellevia.storage_manager.type_definition.TypeDefinition;
import tellevia.storage_manager.type_definition.TypeName;
import tellevia.xml.DeclaredName;
import tellevia.xml.util.XMLParseErrorException;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

public abstract class PredicateDescription {

	private StorageManager storage;
	private TypeName typeName;
	private TypeDefinition type;
	private TransformationContext trans;

	/**
	 * Not set by this class; it is available for subclasses to assign.
	 */
	protected DeclaredName tagName;
	protected List<PredicateDescription> children;

	public PredicateDescription(StorageManager storage, TypeName typeName,
			TypeDefinition type, TransformationContext trans) {
		this.storage = storage;
		this.typeName = typeName;
		this.type = type;
		this.trans = trans;
		// Starts empty, so a leaf predicate reports zero children.
		children = new ArrayList<PredicateDescription>();
	}

	public abstract String getSQLExpression();

	protected StorageManager getStorage() {
		return storage;
	}

	protected TypeName getTypeName() {
		return typeName;
	}

	protected TypeDefinition getTypeDefinition() {
		return type;
	}

	protected TransformationContext getTransformationContext() {
		return trans;
	}

	public void addChild(PredicateDescription child) {
		children.add(child);
	}

	/**
	 * Delegates to the list, so an index outside 0 to numberOfChildren()-1 throws
	 * IndexOutOfBoundsException.
	 */
	public PredicateDescription getChild(int index) {
		return children.get(index);
	}

	/**
	 * Returns the node's own list, so changes made through it change this node's children.
	 */
	public List<PredicateDescription> getChildren() {
		return children;
	}

	public int numberOfChildren() {
		return children.size();
	}

	public abstract boolean detailedCheck(Node feature)
			throws XMLParseErrorException;

}
