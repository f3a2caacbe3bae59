/*
 * Keeps a name-to-definition map that the constructor seeds with built-in XML Schema and GML
 * types, each name getting its own definition instance. registerType and getType both synchronize
 * on the dictionary, so one instance can be shared between threads. Because put overwrites, a
 * schema can redefine even a built-in name.
 */
package tellevia.storage_manager;

import tellevia.sql.SQLDataTypeConstant;
import tellevia.storage_manager.type_definition.TypeDefinition;
import tellevia.storage_manager.type_definition.TypeName;
import tellevia.storage_manager.type_definition.types.ComplexTypeDefinition;
import tellevia.storage_manager.type_definition.types.GeometryPropertyTypeDefinition;
import tellevia.storage_manager.type_definition.types.IntegerTypeDefinition;
import tellevia.storage_manager.type_definition.types.SequenceTypeDefinition;
import tellevia.storage_manager.type_definition.types.SimpleTypeDefinition;
import tellevia.storage_manager.type_definition.types.StringTypeDefinition;
import tellevia.xml.URI;

import java.util.HashMap;
import java.util.Map;

/**
 * Type definitions by name. It starts with the built-in XML Schema and GML types; a type
 * registered again replaces the earlier definition.
 */
public class TypeDictionary {
	/**
	 * Keyed by TypeName, so a lookup matches on the equality TypeName inherits through
	 * UniversalName.
	 */
	private Map<TypeName, TypeDefinition> types = new HashMap<TypeName, TypeDefinition>();

	public TypeDictionary() {
		// All eight string-like XML Schema names map to a StringTypeDefinition.
		for (String s : new String[] { "string", "normalizedString", "token", "anyURI", "Name", "NCName", "ID", "language" }) {
			registerType(new TypeName(URI.XML_SCHEMA, s), new StringTypeDefinition());
		}
		for (String s : new String[] { "integer", "int", "long", "short", "byte", "nonNegativeInteger",
				"positiveInteger", "nonPositiveInteger", "negativeInteger", "unsignedLong", "unsignedInt",
				"unsignedShort", "unsignedByte" }) {
			// Thirteen integer names, signed and unsigned, each map to an IntegerTypeDefinition.
			registerType(new TypeName(URI.XML_SCHEMA, s), new IntegerTypeDefinition());
		}
		registerType(new TypeName(URI.XML_SCHEMA, "double"), new SimpleTypeDefinition(SQLDataTypeConstant.DOUBLE));
		// decimal is kept in a DOUBLE column, the same as double.
		registerType(new TypeName(URI.XML_SCHEMA, "decimal"), new SimpleTypeDefinition(SQLDataTypeConstant.DOUBLE));
		registerType(new TypeName(URI.XML_SCHEMA, "float"), new SimpleTypeDefinition(SQLDataTypeConstant.FLOAT));
		registerType(new TypeName(URI.XML_SCHEMA, "boolean"), new SimpleTypeDefinition(SQLDataTypeConstant.BOOLEAN));
		registerType(new TypeName(URI.XML_SCHEMA, "dateTime"), new SimpleTypeDefinition(SQLDataTypeConstant.DATETIME));
		// A complex type over an empty sequence.
		registerType(new TypeName(URI.GML, "AbstractFeatureType"), new ComplexTypeDefinition(new SequenceTypeDefinition()));
		for (String s : new String[] { "GeometryPropertyType", "PointPropertyType", "LineStringPropertyType",
				"PolygonPropertyType", "MultiPointPropertyType" }) {
			// Only these five GML property types are built in. Any other GML name gets null from
			// getType until a schema registers it.
			registerType(new TypeName(URI.GML, s), new GeometryPropertyTypeDefinition());
		}
	}

	/**
	 * A null definition would be stored, and getType could not tell it apart from an unknown type.
	 */
	public synchronized void registerType(TypeName name, TypeDefinition definition) {
		types.put(name, definition);
	}

	/**
	 * Null when the type is unknown.
	 */
	public synchronized TypeDefinition getType(TypeName name) {
		return types.get(name);
	}
}
