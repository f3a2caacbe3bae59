/*
 * A holder, set once in the constructor, that pairs an attribute's universal name with its
 * resolved type, that type's name, and whether the attribute is optional, required or prohibited.
 */
package tellevia.storage_manager.type_definition;

import tellevia.xml.UniversalName;

/**
 * An attribute of a complex type; its type is always simple.
 */
public class AttributeDefinition {

	public static enum UseType { OPTIONAL, REQUIRED, PROHIBIT }

	/**
	 * The resolved definition; typeName is the name it was declared with.
	 */
	private TypeDefinition type;
	private UniversalName attributeName;
	private TypeName typeName;
	private UseType use;

	public AttributeDefinition(TypeDefinition type, UniversalName attributeName, TypeName typeName, UseType use) {
		this.type = type;
		this.attributeName = attributeName;
		this.typeName = typeName;
		this.use = use;
	}

	public TypeDefinition getType() {
		return type;
	}

	public UniversalName getAttributeName() {
		return attributeName;
	}

	public TypeName getTypeName() {
		return typeName;
	}

	public UseType getUse() {
		return use;
	}
}
