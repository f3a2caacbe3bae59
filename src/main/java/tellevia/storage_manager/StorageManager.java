/*
 * Abstract storage for schemas, type and element definitions, feature rows, transaction URIs and
 * coordinate transformations. Subclasses supply every operation except getElementTypeDefinition,
 * which chains the element-to-type-name lookup into the type lookup. XMLSchemaParseAndRegister
 * feeds registerTypeDefinition and registerElementDefinition in document order, and
 * ColumnNameFactory turns IDs from getUniversalNameID into column names. Every failure surfaces as
 * StorageException.
 */
package tellevia.storage_manager;

import tellevia.auth.PermissionDirective;
import tellevia.geometry.CoordinateSystemTransformation;
import tellevia.geometry.CoordinateSystemTransformationDictionary;
import tellevia.geometry.DrmEnvelope;
import tellevia.geometry.TransformationContext;
import tellevia.storage_manager.schema.XMLSchemaSet;
import tellevia.storage_manager.type_definition.ElementName;
import tellevia.storage_manager.type_definition.TypeDefinition;
import tellevia.storage_manager.type_definition.TypeName;
import tellevia.storage_manager.type_definition.TypedInstance;
import tellevia.storage_manager.type_definition.TypedInstanceSet;
import tellevia.util.Pair;
import tellevia.wfs.filter.PredicateDescription;
import tellevia.xml.SimpleXPath;
import tellevia.xml.UniversalName;
import tellevia.xml.util.PrefixMap;

import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Where feature types and features are kept.
 */
public abstract class StorageManager {

	/**
	 * The type of a registered element, or null when the element is not registered.
	 */
	public TypeDefinition getElementTypeDefinition(ElementName elementName) throws StorageException {
		// There are two lookups: first the element's type name, then its definition. An
		// unregistered element stops here with a null name.
		TypeName typeName = getElementTypeName(elementName);
		// A registered element whose type name getTypeDefinition does not know also yields that
		// call's result, so a null here does not alone prove the element is unregistered.
		return typeName == null ? null : getTypeDefinition(typeName);
	}

	public abstract void setReadOnly(boolean readOnly) throws StorageException;

	public abstract void startTransaction() throws StorageException;

	public abstract void commit() throws StorageException;

	public abstract void rollback() throws StorageException;

	public abstract Date getCurrentTime() throws StorageException;

	public abstract long registerTransactionURI(String uri) throws StorageException;

	public abstract String getMostRecentTransactionURI() throws StorageException;

	public abstract void registerSchema(Element schema, PrefixMap prefixMap) throws StorageException;

	public abstract XMLSchemaSet getSchemasOfElement(ElementName elementName, XMLSchemaSet schemaSet)
		throws StorageException;

	/**
	 * XMLSchemaParseAndRegister passes misp:id or the target namespace as schemaID, and the
	 * storage's number for the schema as internalSchemaID.
	 */
	public abstract void registerTypeDefinition(TypeName typeName, TypeDefinition definition, String schemaID,
		long internalSchemaID, boolean cacheUpdateOnly) throws StorageException;

	/**
	 * The parser registers only the element's type name, not a definition, so
	 * getElementTypeDefinition resolves the type later. ElementInfo carries the misp:indexed flag.
	 */
	public abstract void registerElementDefinition(ElementName elementName, TypeName typeName,
		ElementInfo elementInfo, long elementInternalSchemaID, boolean cacheUpdateOnly) throws StorageException;

	public abstract TypeDefinition getTypeDefinition(TypeName typeName) throws StorageException;

	public abstract TypeName getElementTypeName(ElementName elementName) throws StorageException;

	public abstract List<ElementName> getElementList() throws StorageException;

	public abstract void registerUniversalNameIfNotRegistrated(UniversalName universalName) throws StorageException;

	/**
	 * ColumnNameFactory.getID treats a null ID as an unregistered name. Column names are built
	 * from these IDs, so a name must be registered before a column on its path can be named.
	 */
	public abstract String getUniversalNameID(UniversalName universalName) throws StorageException;

	public abstract int insertElement(ElementName elementName, TypedInstance obj, long transactionSN)
		throws StorageException;

	public abstract void bulkInsertElement(BulkInsertBuffer buf, long transactionSN) throws StorageException;

	/**
	 * Each pair gives a property path and a TypedInstance holding only that property's columns, as
	 * TypedInstance's path constructor selects them.
	 */
	public abstract int updateElement(ElementName elementName, List<Pair<SimpleXPath, TypedInstance>> updateValues,
		PredicateDescription predicate, long transactionSN, boolean virtualUpdate) throws StorageException;

	public abstract int deleteElement(ElementName elementName, PredicateDescription predicate, long transactionSN,
		boolean virtualDelete) throws StorageException;

	public abstract int restoreElement(ElementName elementName, PredicateDescription predicate, long transactionSN)
		throws StorageException;

	/**
	 * The result's getElement rebuilds each row and passes its geometries through trans unless
	 * trans is null.
	 */
	public abstract TypedInstanceSet getTypedInstanceSet(ElementName elementName, String sqlWhereBlock,
		String sqlSortBlock, TransformationContext trans, long offsetCount, long limitCount) throws StorageException;

	public abstract long getCountOfTypedInstanceSet(ElementName elementName, String sqlWhereBlock, long limitCount)
		throws StorageException;

	public abstract DrmEnvelope getEnvelopeOfTypedInstanceSet(ElementName elementName, String propertyColName,
		String sqlWhereBlock, long limitCount) throws StorageException;

	/**
	 * Sub-table names come from ColumnNameFactory.genSubTableName: the parent table and the column
	 * name joined with "_".
	 */
	public abstract List<String> getSubTableValues(String tableName, long parentID) throws StorageException;

	public abstract void registerCoordinateSystemTransformation(CoordinateSystemTransformation trans)
		throws StorageException;

	public abstract CoordinateSystemTransformationDictionary getCoordTransDictionary() throws StorageException;

	public abstract void addPermissionRule(PermissionDirective directive) throws StorageException;
}
