package tellevia.storage_manager;

import tellevia.auth.PermissionDirective;
import tellevia.auth.PermissionManager;
import tellevia.auth.PermissionType;
import tellevia.geometry.AffineCoordinateSystemTransformation;
import tellevia.geometry.CoordinateSystem;
import tellevia.geometry.CoordinateSystemTransformation;
import tellevia.geometry.CoordinateSystemTransformationDictionary;
import tellevia.global_switch.ImplementationSwitches;
import tellevia.sql.DatabaseConnection;
import tellevia.sql.DatabaseConnectionException;
import tellevia.sql.ElementInserter;
import tellevia.sql.ElementUpdator;
import tellevia.sql.SQLDataType;
import tellevia.sql.SQLDataTypeConstant;
import tellevia.sql.TableColumn;
import tellevia.sql.TableColumnDefinition;
import tellevia.sql.TableDefinition;
import tellevia.storage_manager.schema.XMLSchemaParseAndRegister;
import tellevia.storage_manager.schema.XMLSchemaParserException;
import tellevia.storage_manager.schema.XMLSchemaSet;
import tellevia.storage_manager.type_definition.ColumnNameFactory;
import tellevia.storage_manager.type_definition.ElementName;
import tellevia.storage_manager.type_definition.TypeDefinition;
import tellevia.storage_manager.type_definition.TypeException;
import tellevia.storage_manager.type_definition.TypeName;
import tellevia.storage_manager.type_definition.TypedInstance;
import tellevia.storage_manager.type_definition.TypedInstanceSet;
import tellevia.storage_manager.type_definition.types.GeometryPropertyTypeDefinition;
import tellevia.util.LogWriter;
import tellevia.util.Pair;
import tellevia.util.ParseException;
import tellevia.util.PropertyReader;
import tellevia.wfs.filter.PredicateDescription;
import tellevia.xml.SimpleXPath;
import tellevia.xml.UniversalName;
import tellevia.xml.util.PrefixMap;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Class DBMSStorageManager implements StorageManager by means of RDBMS.
 */
public class DBMSStorageManager extends StorageManager {
  public static final String SCHEMA_TABLE_NAME = "__schema__";
  public static final String COORD_TRANS_TABLE_NAME = "__coord_trans__";

  public static final String ColName_SchemaTabSchemaID       = "schema_id";
  public static final String ColName_SchemaTabInternalSchemaID = "internal_schema_id";
  public static final String ColName_SchemaTabTargetNamespace= "target_namespace";
  public static final String ColName_SchemaTabSchemaDef      = "schema_definition";
  public static final String ColName_SchemaTabTimeStamp      = "timestamp";

  public static final String ELEMENT_TABLE_NAME                      = "__element__";
  public static final String ColName_ElementTabElementNS             = "element_namespace";
  public static final String ColName_ElementTabElementName           = "element_name";
  public static final String ColName_ElementTabElementInternalSchemaID = "element_internal_schema_id";
  public static final String ColName_ElementTabTypeNS                 = "type_namespace";
  public static final String ColName_ElementTabTypeName               = "type_name";
  public static final String ColName_ElementTabTypeInternalSchemaID= "type_internal_schema_id";
  public static final String ColName_ElementTabDeleted              = "deleted";
  public static final String ColName_ElementTabTimeStamp = "timestamp";

  public static final String TYPE_TABLE_NAME = "__type__";
  public static final String ColName_TypeTabTypeNS          = "type_namespace";
  public static final String ColName_TypeTabTypeName        = "type_name";
  public static final String ColName_TypeTabSchemaURI       = "schema_uri";
  public static final String ColName_TypeTabInternalSchemaID= "internal_schema_id";
  public static final String ColName_TypeTabTimeStamp    = "timestamp";
  public static final String ColName_TypeTabDeleted      = "deleted";

  public static final String UNIVERSAL_NAME_ALIAS_TABLE_NAME = "__universal_name_alias__";
  public static final String ColName_UNameTabNameSpace   = "namespace";
  public static final String ColName_UNameTabLocalName   = "local_name";
  public static final String ColName_UNameTabSerialNum   = "id_number";
  public static final String ColName_UNameTabId          = "id";
  public static final String ColName_UNameTabAlias       = "alias";

  public static final String TRANSACTION_LOG_TABLE_NAME = "__transaction_log__";
  public static final String ColName_TransTabSerialNum   = "id";
  public static final String ColName_TransTabURI         = "uri";
  public static final String ColName_TransTabTimeStamp   = "timestamp";
  public static final String ColName_TransTabFrom        = "request_from";
  public static final String ColName_TransTabType        = "type";
  public static final String ColName_TransTabInfo        = "info";

  public static final String ColName_CoordTransID        = "id";
  public static final String ColName_CoordTransSource    = "source_coord";
  public static final String ColName_CoordTransTarget    = "target_coord";
  public static final String ColName_CoordTransSourceDim = "source_dimension";
  public static final String ColName_CoordTransTargetDim = "target_dimension";
  public static final String ColName_CoordTransMethod    = "method";
  public static final String ColName_CoordTransError     = "trans_error";
  public static final String ColName_CoordTransValue     = "value";
  public static final String ColName_CoordTransDeleted   = "deleted";

  public static final String PERMISSION_TABLE_NAME = "__permission__";
  public static final String ColName_PermissionAccountName = "account_name";
  public static final String ColName_PermissionAllowDeny   = "allow_deny";
  public static final String ColName_PermissionFeatureNamespace  = "feature_namespace";
  public static final String ColName_PermissionFeatureLocalName  = "feature_local_name";

  /**
   * These management columns are created in every element table; sub tables get _id_ and
   * _parent_id_.
   */
  public static final String ColName_SystemID = "_id_";
  public static final String ColName_SystemParentID = "_parent_id_";
  public static final String ColName_SystemTransactionID = "_transaction_id_";
  public static final String ColName_SystemCreateTime = "_create_time_";
  public static final String ColName_SystemUpdateTime = "_update_time_";
  public static final String ColName_SystemDeleted = "_deleted_";

  /**
   * Alias of the element table in generated SELECT statements.
   */
  public static final String DEFAULT_SET_NAME = "_s";
  /**
   * Prefix of generated universal name IDs, which also serve as element table names.
   */
  static final String UNameIdPrefix = "id";

  private DatabaseConnection db; ///< database connection

  /**
   * These two caches are static and shared by every instance. The two maps below belong to each
   * instance and are filled from the database on a miss.
   */
  private static TypeDictionary typeDictionaryCache = new TypeDictionary();
  private static Map<ElementName, ElementInfo> elementInfoMapCache = new HashMap<ElementName, ElementInfo>();

  private Map<ElementName, TypeName> elementDictionaryCache;
  private Map<UniversalName, String> universalNameDictionaryCache;

  private final static String MYSQL_ENGINE = "tellevia.mysql.engine";
  private final static String MYSQL_ENCODING = "tellevia.mysql.default_encoding";

  /**
   * On the MySQL backend, returns "ENGINE=" followed by the value of tellevia.mysql.engine. Returns
   * null when that property is empty or another backend is used, and the caller then appends
   * nothing.
   */
  private String get_engine_string(){
    if (ImplementationSwitches.instance().isMySQLBackend()){
      String engine = PropertyReader.getProperty(MYSQL_ENGINE, "");
      if (engine.length() == 0){
	// tellevia.mysql.engine is not set
	return null;
      }
      return "ENGINE="+engine;
    }
    else {
      return null;
    }
  }

  /**
   * On the MySQL backend, returns "DEFAULT CHARSET=" followed by tellevia.mysql.default_encoding.
   * Otherwise returns null, the same way as get_engine_string.
   */
  private String get_encoding_string(){
    if (ImplementationSwitches.instance().isMySQLBackend()){
      String encoding = PropertyReader.getProperty(MYSQL_ENCODING, "");
      if (encoding.length() == 0){
	// tellevia.mysql.default_encoding is not set
	return null;
      }
      return "DEFAULT CHARSET="+encoding;
    }
    else {
      return null;
    }
  }

  /**
   * Creates new DBMSStorageManager.
   * @param db database connection
   */
  public DBMSStorageManager(DatabaseConnection db) {
    assert db != null;
    this.db = db;
    elementDictionaryCache = new HashMap<ElementName, TypeName>();
    universalNameDictionaryCache = new HashMap<UniversalName, String>();
  }

  /**
   * perform initialization
   * @throws DatabaseConnectionException
   */
  private void initializeStorage() throws DatabaseConnectionException {
    // register srsName in universal name table if it does not exist
    try {
      // srsName is registered with a null namespace when the connection opens, before any schema
      // is parsed.
      registerUniversalNameIfNotRegistrated(new UniversalName(null, "srsName"));
      initializeCoordTransDictionary();
    }
    catch (StorageException e){
      // The StorageException is wrapped to fit the DatabaseConnectionException signature of
      // connect.
      throw new DatabaseConnectionException(e);
    }
  }

  public void setReadOnly(boolean readOnly) throws StorageException {
    try {
      db.setReadOnly(readOnly);
    } catch (DatabaseConnectionException e) {
      throw new StorageException(e.getMessage(), e);
    }
  }

  public void startTransaction() throws StorageException {
    try {
      db.startTransaction();
    } catch (DatabaseConnectionException e) {
      e.printStackTrace();
      throw new StorageException(e.getMessage(), e);
    }
  }

  public void commit() throws StorageException {
    try {
      db.commit();
    } catch (DatabaseConnectionException e) {
      throw new StorageException(e.getMessage(), e);
    }
  }

  public void rollback() throws StorageException {
    try {
      db.rollback();
    } catch (DatabaseConnectionException e) {
      throw new StorageException(e.getMessage(), e);
    }
  }
  /**
   * Creates a connection to the database and initializes the storage.
   * @param databaseName name of the database
   * @param user username
   * @param passwd password
   * @throws DatabaseConnectionException
   */
  public void connect(String databaseName, String user, String passwd) 
    throws DatabaseConnectionException {
    // The connection must be open before initializeStorage reads the system tables.
    db.connect(databaseName, user, passwd);
    initializeStorage();
  }

  /**
   * Closes db connection
   * @throws DatabaseConnectionException
   */
  public void close() throws DatabaseConnectionException {
    db.close();
    // After close, every method that uses db fails with a NullPointerException.
    db = null;
  }

  /**
   * Resets the system.
   * In other words, removes all the schemas/instances
   * in this storage.
   * @throws StorageException
   */
  public void reset() throws StorageException {
    try {
      db.reset();
    } catch (DatabaseConnectionException e) {
      throw new StorageException(e.getMessage(), e);
    }
  }

  /**
   * Registers all schemas defined in the whole XMLSchema document:
   * @param schema XML Schema DOM Element which contains schema definitions
   * @param prefixMap prefixes declared in the XMLSchema document
   * @throws StorageException
   */
  public void registerSchema(Element schema, PrefixMap prefixMap)
    throws StorageException {
    LogWriter.qwrite("DEBUG", getClass().getName(), ": ", "registerSchema");

    startTransaction();
    long internalSchemaID;
    try {
      // The internal schema ID is the current maximum plus one, so a highest value of 7 gives 8.
      // The parser receives this ID before the schema row itself is inserted below.
      internalSchemaID = db.getMaxLongValueFromTable(SCHEMA_TABLE_NAME, ColName_SchemaTabInternalSchemaID);
      internalSchemaID ++;
      LogWriter.qwrite("DEBUG", "internalSchemaID = " + internalSchemaID);
    } catch (DatabaseConnectionException e) {
      throw new StorageException("Can't update schema definition: " + e.getMessage(), e);
    }

    // parse schema(s)  //
    XMLSchemaParseAndRegister parser = new XMLSchemaParseAndRegister();
    try {
      parser.parseXMLSchemaDOMElement(schema, internalSchemaID, prefixMap, this, false);
    } catch (XMLSchemaParserException e) {
      throw new StorageException(e.getMessage());
    }

    // generate schema text //
    java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
    try {
      // The stored schema text is this DOM element serialized by XMLFormatConverter. getSchema and
      // getSchemasByNS return this text.
      tellevia.xml.util.XMLFormatConverter.print(schema, buf);
    } catch (javax.xml.transform.TransformerException e) {
      throw new StorageException("Can't create schema string", e);
    }
    /* remove duplicate entries */
    try {
      // Earlier rows with the same schema ID are only flagged deleted. Readers filter on
      // deleted=FALSE, so the row inserted next becomes the single live one.
      PreparedStatement deleteStatement = db.prepareStatement("UPDATE " + SCHEMA_TABLE_NAME 
	       + " SET deleted=TRUE"
	       + " WHERE " + ColName_SchemaTabSchemaID + "=?");
      PreparedStatement insertStatement = db.prepareStatement("INSERT INTO "
							      + SCHEMA_TABLE_NAME + " (" 
							      + ColName_SchemaTabTargetNamespace + ","
							      + ColName_SchemaTabSchemaID + ","
							      + ColName_SchemaTabInternalSchemaID + ","
							      + ColName_SchemaTabSchemaDef
							      + ")" 
							      + " VALUES (?, ?, " + internalSchemaID + ", ?)");

      try {
	deleteStatement.setString(1, parser.getSchemaID());
	insertStatement.setString(1, parser.getTargetNamespace());
	insertStatement.setString(2, parser.getSchemaID());
	insertStatement.setString(3, buf.toString());
	// The flagging update must run before the insert. If the order were reversed, the new row
	// would be flagged deleted as well.
	db.executeUpdate(deleteStatement);
	db.executeUpdate(insertStatement);
	db.commit();
      } catch (SQLException e) {
	throw new StorageException("Can't update schema definition: "
				   + e.getMessage(), e);
      }
    } catch (DatabaseConnectionException e) {
      throw new StorageException("Can't update schema definition: "
				 + e.getMessage(), e);
    }
  }

  /**
   * @param namespaceURI target namespace
   * @param schemaSet : a reference to a schema set. schema definitions of imported schemas are added if necessary.
   * @return a reference to the schema set including schema documents for namespaceURI.
   * @throws StorageException
   */
  public XMLSchemaSet getSchemasByNS(String namespaceURI, XMLSchemaSet schemaSet)
    throws StorageException {
    // A null set starts a new one. The same set is then passed down the recursion, so schemas
    // reached through imports collect in one place.
    if (schemaSet == null){
      schemaSet = new XMLSchemaSet();
    }

    String query = "SELECT " + ColName_SchemaTabSchemaDef + " FROM "
      + SCHEMA_TABLE_NAME + " WHERE " + ColName_SchemaTabTargetNamespace + "=?"
      + " AND deleted=FALSE";
    LogWriter.qwrite("DEBUG", "#" + query);
    
    try {
      PreparedStatement queryStatement = db.prepareStatement(query);
      DatabaseConnection.QueryResult r;
      try {
	queryStatement.setString(1, namespaceURI);
	r = db.executeQuery(queryStatement);
      } catch (SQLException e) {
	throw new StorageException(e.getMessage(), e);
      }
      while (r.next()) {
	String schemaStr = r.getString(1);
	XMLSchemaSet.Entry entry = schemaSet.add(schemaStr);

	// process include/import elements in the schema
	if (entry != null){
	  for (String importNsURI : entry.getImportList()){
	    getSchemasByNS(importNsURI, schemaSet);
	  }
	}
      }
      r.close();
      return schemaSet;
    } catch (DatabaseConnectionException e) {
      throw new StorageException(e);
    }
  }

  public XMLSchemaSet getSchemasByNS(String namespaceURI)
    throws StorageException {
    return getSchemasByNS(namespaceURI, null);
  }

  /**
   * returns all schemas of the namespace of an element named elementName
   * @param elementName element name
   * @return schema set
   * @throws StorageException
   */
  public XMLSchemaSet getSchemasOfElement(ElementName elementName)
    throws StorageException {
    return getSchemasByNS(elementName.getNamespace());
  }

  public XMLSchemaSet getSchemasOfElement(ElementName elementName, XMLSchemaSet schemaSet)
    throws StorageException {
    return getSchemasByNS(elementName.getNamespace(), schemaSet);
  }

  /**
   * Returns the schema definition string for a given schema ID.
   * @param schemaID
   * @return schema definition string
   * @throws StorageException
   */
  protected String getSchema(String schemaID) throws StorageException {
    String query = "SELECT " + ColName_SchemaTabSchemaDef 
      + " FROM " + SCHEMA_TABLE_NAME 
      + " WHERE " + ColName_SchemaTabSchemaID + "=?" 
      + " AND deleted=FALSE";
    LogWriter.qwrite("DEBUG", "#", query);
    String ret = null;
    try {
      PreparedStatement queryStatement = db.prepareStatement(query);
      DatabaseConnection.QueryResult r;
      try {
	queryStatement.setString(1, schemaID);
	r = db.executeQuery(queryStatement);
      } catch (SQLException e) {
	throw new StorageException(e.getMessage(), e);
      }
      // Exactly one live row is expected. A second row throws "multiply defined" and no row throws
      // "not found", so this method never returns null.
      while (r.next()) {
	if (ret != null) {
	  throw new StorageException("schema bounded to schema id ["
				     + schemaID + "] multiply defined");
	}
	ret = r.getString(1);
      }
      r.close();
    } catch (DatabaseConnectionException e) {
      throw new StorageException(e);
    }
    if (ret == null){
      throw new StorageException("schema bounded to schema id ["
				 + schemaID + "] not found");
    }
    return ret;
  }

  /**
   * Registers type definition
   * @param typeName name of the type
   * @param definition definition of the type
   * @param schemaID ID of the schema from which the type definition is retrieved
   * @param internalSchemaID internal schema ID
   * @param cacheUpdateOnly only updates memory cache
   * @throws StorageException
   */
  public synchronized void registerTypeDefinition(TypeName typeName, TypeDefinition definition, String schemaID, long internalSchemaID, boolean cacheUpdateOnly)
    throws StorageException {
    assert typeName != null;
    assert definition != null;
    assert schemaID != null;
    LogWriter.qwrite("DEBUG", getClass().getName(), ": ", "registerTypeDefinition: ", "[", typeName.getNamespace(), " ", typeName.getLocalName(), "]");
    registerUniversalNameIfNotRegistrated(typeName);
    // typeDictionaryCache is static, so the type becomes visible to every instance at once. It is
    // cached before the column check below, so the entry stays even when that check throws.
    typeDictionaryCache.registerType(typeName, definition);
    SQLDataType singleSQLDataType = definition.getSingleSQLDataType();
    if (singleSQLDataType != null){
      LogWriter.qwrite("DEBUG", "single sql type = [", singleSQLDataType.getSQLBaseDataTypeString(), "]");
    }
    else {
      LogWriter.qwrite("DEBUG", "single sql type = null");
      // A type without a single SQL type must produce a column list. A null list is rejected here,
      // before anything is written to the type table.
      List<TableColumnDefinition> columns = null;
      try {
	columns = definition.getCompositeSQLDataType(this, null,null);
      }
      catch (TypeException e){
	throw new StorageException(e.getMessage(), e);
      }
      if (columns == null){
	throw new StorageException("Can't determine type definition");
      }
    }
    // With cacheUpdateOnly set, the type table is left untouched and internalSchemaID is not used.
    if (cacheUpdateOnly){
      // only update cache 
      return;
    }

    /* remove duplicate entries */
    try {
      PreparedStatement updateStatement = db
	.prepareStatement("UPDATE " + TYPE_TABLE_NAME 
			  + " SET deleted=TRUE"
			  + " WHERE " + ColName_TypeTabTypeNS + "=?" 
			  + " AND " + ColName_TypeTabTypeName + "=?");
      PreparedStatement insertStatement = db.prepareStatement("INSERT INTO "
							      + TYPE_TABLE_NAME
							      + " ("
							      + ColName_TypeTabTypeNS + ","
							      + ColName_TypeTabTypeName + ","
							      + ColName_TypeTabSchemaURI + ","
							      + ColName_TypeTabInternalSchemaID
							      + ")"
							      + " VALUES (?,?,?," + internalSchemaID + ")");
      
      try {
	updateStatement.setString(1, typeName.getNamespace());
	updateStatement.setString(2, typeName.getLocalName());
	insertStatement.setString(1, typeName.getNamespace());
	insertStatement.setString(2, typeName.getLocalName());
	insertStatement.setString(3, schemaID);
	// As in registerSchema, the earlier rows are flagged before the insert so that the new row
	// stays live.
	db.executeUpdate(updateStatement);
	db.executeUpdate(insertStatement);
	db.commit();
      } catch (SQLException e) {
	throw new StorageException("Can't update schema definition: "
				   + e.getMessage(), e);
      }
    } catch (DatabaseConnectionException e) {
      throw new StorageException("Can't update type definition: "
				 + e.getMessage(), e);
    }
  }

  /**
   * Returns type definition
   * @param typeName type name
   * @return type definition instance
   * @throws StorageException
   */
  public synchronized TypeDefinition getTypeDefinition(TypeName typeName)
    throws StorageException {
    TypeDefinition t = typeDictionaryCache.getType(typeName);
    if (t != null){
      return t;
    }

    // element type not found in type dictionary

    String storageExceptionMessage = "Can't get type definition"
      + " of " + typeName.toString();

    PreparedStatement querystm = null;
    DatabaseConnection.QueryResult r = null;
    try {
      querystm = db.prepareStatement("SELECT " + ColName_TypeTabSchemaURI 
				     + " FROM " + TYPE_TABLE_NAME 
				     + " WHERE " + ColName_TypeTabTypeNS + "=?"
				     + " AND " + ColName_TypeTabTypeName + "=?"
				     + " AND " + ColName_TypeTabDeleted + "=FALSE"
				     );

      int count = 0;

      String schemaID = null;

      try {
	querystm.setString(1, typeName.getNamespace());
	querystm.setString(2, typeName.getLocalName());
	r = new DatabaseConnection.QueryResult(querystm.executeQuery(), querystm);
      } catch (SQLException e) {
	throw new StorageException("Can't get schema uri: "
				   + e.getMessage(), e);
      }
      while (r.next()) {
	count++;
	schemaID = r.getString(1);
      }

      // This check comes before the duplicate check, so a null schema_uri in the last row counts
      // as not found even when there are several rows. Returning null means the type is unknown;
      // it is not an error.
      if (count == 0 || schemaID == null) {
	return null; // type not found
      } else if (count >= 2) {
	throw new StorageException(storageExceptionMessage + ": "
				   + "element type definition" + " multiply defined");
      }
      String schemaString = getSchema(schemaID);
      XMLSchemaParseAndRegister parser = new XMLSchemaParseAndRegister();
      try {
	// On a cache miss, parsing the stored schema again is what fills typeDictionaryCache. The
	// result is read back from the cache afterwards and is null if parsing did not register this
	// type. If the parser calls this object's synchronized register methods from the same thread,
	// Java's reentrant monitors let it proceed.
	parser.parseXMLSchemaString(schemaString, -1, this, true);
      } catch (XMLSchemaParserException e) {
	throw new StorageException(e.getMessage());
      }
    } catch (DatabaseConnectionException e) {
      throw new StorageException(storageExceptionMessage + ": " + e.getMessage());
    } finally {
      try {
	if (r != null) {
	  r.close();
	}
      } catch (DatabaseConnectionException e1) {
	throw new StorageException(storageExceptionMessage + ": " + e1.getMessage());
      }
    }
    return typeDictionaryCache.getType(typeName);
  }

  /**
   * A type with no row of its own, such as a built-in type, gives 0, and that 0 is then written
   * as the element's type_internal_schema_id. A database error is thrown.
   */
  private long getInternalSchemaIDFromExistType(TypeName typeName) throws StorageException {
    DatabaseConnection.QueryResult r = null;
    try {
      PreparedStatement queryStatement
	= db.prepareStatement("SELECT "
			      + ColName_TypeTabInternalSchemaID
			      + " FROM " + TYPE_TABLE_NAME
			      + " WHERE " + ColName_TypeTabTypeNS + "=?"
			      + " AND "   + ColName_TypeTabTypeName + "=?"
			      + " AND "   + ColName_TypeTabDeleted  + "=FALSE"
			      );
      queryStatement.setString(1, typeName.getNamespace());
      queryStatement.setString(2, typeName.getLocalName());
      return db.getSingleLongValueFromPreparedStatement(queryStatement, 1);
    } catch (SQLException e) {
      // cannot run prepared statement
      throw new StorageException("Can't get internal schema ID of " + typeName + ": " + e.getMessage(), e);
    } catch (DatabaseConnectionException e) {
      // a query failure has an SQL cause; no row has none
      if (e.getCause() != null) {
	throw new StorageException("Can't get internal schema ID of " + typeName + ": " + e.getMessage(), e);
      }
      return 0;
    }
  }

  /**
   * Registers an element definition
   * @param elementName element name
   * @param typeName type name of the element
   * @param elementInfo elementInfo instance
   * @param elementInternalSchemaID internal schema ID in which element definition is defined
   * @param cacheUpdateOnly if true, this method only updates in-memory cache
   * @throws StorageException
   */
  public synchronized void registerElementDefinition(ElementName elementName, TypeName typeName, ElementInfo elementInfo, long elementInternalSchemaID, boolean cacheUpdateOnly)
    throws StorageException {
    LogWriter.qwrite("DEBUG", "registerElementDefinition: ", 
		     "[", elementName.getNamespace(), " - ", 
		     elementName.getLocalName(), "]: ",
		     "[", typeName.getNamespace(), " - ", 
		     typeName.getLocalName(), "]");

    registerUniversalNameIfNotRegistrated(typeName);
    // The element's ID is looked up first and registered only if it is missing. The second lookup
    // reads back the ID just created.
    String elementID = getUniversalNameID(elementName);
    if (elementID == null){
      registerUniversalNameIfNotRegistrated(elementName);
      elementID = getUniversalNameID(elementName);
    }
    LogWriter.qwrite("DEBUG", "elementID = [", elementID, "]");

    // The type must be resolvable, from the cache or from a stored schema, before the element can
    // be registered. Otherwise "unknown type" is thrown and nothing reaches the element table.
    TypeDefinition type = getTypeDefinition(typeName);

    if (type == null) {
      throw new StorageException("unknown type " + typeName);
    }

    // Only the two caches are updated here; no rows or tables are written.
    if (cacheUpdateOnly){
      elementDictionaryCache.put(elementName, typeName);
      elementInfoMapCache.put(elementName, elementInfo);
      return;
    }


    try {
      long typeInternalSchemaID = getInternalSchemaIDFromExistType(typeName);
      
      PreparedStatement updateStatement 
	= db.prepareStatement("UPDATE " + ELEMENT_TABLE_NAME 
			      + " SET deleted=TRUE"
			      + " WHERE " + ColName_ElementTabElementNS + "=?" 
			      + " AND " + ColName_ElementTabElementName + "=?"
			      );
      PreparedStatement insertStatement 
	= db.prepareStatement("INSERT INTO " + ELEMENT_TABLE_NAME 
			      + " ("
			      + ColName_ElementTabElementNS + ","
			      + ColName_ElementTabElementName + ","
			      + ColName_ElementTabElementInternalSchemaID + ","
			      + ColName_ElementTabTypeNS + ","
			      + ColName_ElementTabTypeName + ","
			      + ColName_ElementTabTypeInternalSchemaID
			      + ")"
			      + " VALUES (?,?," + elementInternalSchemaID + ",?,?," + typeInternalSchemaID + ")"
			      );
      
      try {
	updateStatement.setString(1, elementName.getNamespace());
	updateStatement.setString(2, elementName.getLocalName());
	insertStatement.setString(1, elementName.getNamespace());
	insertStatement.setString(2, elementName.getLocalName());
	insertStatement.setString(3, typeName.getNamespace());
	insertStatement.setString(4, typeName.getLocalName());
	// Old element rows are flagged before the new row is inserted, following the same order as the
	// other registrations.
	db.executeUpdate(updateStatement);
	db.executeUpdate(insertStatement);
	db.commit();
      } catch (SQLException e) {
	throw new StorageException("Can't update element definition: " + e.getMessage(), e);
      }
      
      // The element's universal name ID, for example "id12", is used directly as its table name.
      String tableName = elementID;
      
      // A single SQL type maps to one column named by getTopLevelElementColumnName. Otherwise
      // TableDefinition builds the column list and any sub tables.
      SQLDataType t = type.getSingleSQLDataType();
      String tableColumnsString;
      TableDefinition tableDefinition = null;
      if (t != null) {
	// special case
	tableColumnsString = ColumnNameFactory.getTopLevelElementColumnName() + " " + t.getSQLBaseDataTypeString();
      }
      else {
	try {
	  tableDefinition = new TableDefinition(type.getCompositeSQLDataType(this, null,null));
	  tableColumnsString = tableDefinition.getTableDefinitionString();
	} catch(TypeException e) {
	  throw new StorageException("Can't update element definition: " + e.getMessage(), e);
	}
      }

      String indexInstruction = null;
      String managementColumnsString;
      // add management columns for the element table //
      if (ImplementationSwitches.instance().isMySQLBackend()){
	// This string ends with a comma so the data columns can be appended directly. MySQL requires
	// an AUTO_INCREMENT column to be indexed, which is why index(_id_) sits beside it. Here
	// indexes are declared inside CREATE TABLE; other backends get a separate CREATE INDEX below.
	managementColumnsString 
	  = ColName_SystemID + " " + "integer not null auto_increment" + ","
	  + "index(" + ColName_SystemID + ")" + ","
	  + ColName_SystemTransactionID + " " + "integer not null" + ","
	  + "index(" + ColName_SystemTransactionID + ")" + ","
	  + ColName_SystemCreateTime + " " + "timestamp"+ ","
	  + ColName_SystemUpdateTime + " " + "timestamp"+ ","
	  + ColName_SystemDeleted    + " " + "boolean not null default FALSE" + "," 
	  + "index(" + ColName_SystemDeleted + ")" + "," 
	  ;
      }
      else {
	managementColumnsString 
	  = ColName_SystemID + " " + "integer not null"     + ","
	  + ColName_SystemTransactionID + " " + "integer not null" + ","
	  + ColName_SystemCreateTime + " " + "timestamp"+ ","
	  + ColName_SystemUpdateTime + " " + "timestamp"+ ","
	  + ColName_SystemDeleted    + " " + "boolean not null default FALSE" + "," 
	  ;
	
	// The index name has the form "__<table>__index__", so table id12 gets "__id12__index__". It
	// runs after CREATE TABLE because the table must exist first.
	indexInstruction = "CREATE INDEX "
	  + "__" + tableName + "__index__"
	  + " ON "
	  + tableName
	  + "( "
	  + ColName_SystemID
	  + ", "
	  + ColName_SystemTransactionID 
	  + ", "
	  + ColName_SystemDeleted 
	  + " )"
	;
      }
      
      String sqlInstruction = "CREATE TABLE " + tableName
	+ " (" 
	+ managementColumnsString
	+ tableColumnsString + ")";
      
      String engine   = get_engine_string();
      String encoding = get_encoding_string();
      // The engine and charset clauses follow the closing parenthesis, as in "CREATE TABLE id12
      // (...) ENGINE=X DEFAULT CHARSET=Y". Both are null except on the MySQL backend.
      if (engine != null){
	sqlInstruction = sqlInstruction + " " + engine;
      }
      if (encoding != null){
	sqlInstruction = sqlInstruction + " " + encoding;
      }
	
      LogWriter.qwrite("DEBUG", "#", sqlInstruction);
      
      // Registering an element again drops and recreates its table, so every stored instance of
      // that element is discarded. Each sub table below is likewise dropped before it is created
      // again.
      db.dropTableIfExists(tableName);
      db.executeUpdate(sqlInstruction);
      if (indexInstruction != null){
	db.executeUpdate(indexInstruction);
      }

      // create sub table //
      if (tableDefinition != null){
	// Each sub table holds one BLOB value per row, keyed by _parent_id_, the key of the owning
	// row. getSubTableValues reads these values back.
	List<String> subTableNames = tableDefinition.getSubTables(tableName);
	for (String subTableName : subTableNames){
	  LogWriter.qwrite("DEBUG", "sub table = ", subTableName);
	  db.dropTableIfExists(subTableName);
	  
	  String subTableIndexInstruction = null;
	  String subTableSqlInstruction;
	  if (ImplementationSwitches.instance().isMySQLBackend()){
	    subTableSqlInstruction 
	      = "CREATE TABLE " + subTableName
	      + " ("
	      + ColName_SystemID + " " + "integer not null" + ","
	      + "index(" + ColName_SystemID + ")" + ","
	      + ColName_SystemParentID + " " + "integer not null" + ","
	      + "index(" + ColName_SystemParentID + ")" + ","
	      + ColumnNameFactory.getTopLevelElementColumnName() + " " + SQLDataTypeConstant.BLOB.getSQLBaseDataTypeString()
	      + ")";
	  }
	  else {
	    subTableSqlInstruction 
	      = "CREATE TABLE " + subTableName
	      + " ("
	      + ColName_SystemID + " " + "integer not null" + ","
	      + ColName_SystemParentID + " " + "integer not null" + ","
	      + ColumnNameFactory.getTopLevelElementColumnName() + " " + SQLDataTypeConstant.BLOB.getSQLBaseDataTypeString()
	      + ")";

	    subTableIndexInstruction = "CREATE INDEX "
	      + "__" + subTableName + "__index__"
	      + " ON "
	      + subTableName
	      + "( "
	      + ColName_SystemID
	      + ", "
	      + ColName_SystemParentID 
	      + " )"
	      ;
	  }

	  if (engine != null){
	    subTableSqlInstruction = subTableSqlInstruction + " " + engine;
	  }
	  if (encoding != null){
	    subTableSqlInstruction = subTableSqlInstruction + " " + encoding;
	  }
	  LogWriter.qwrite("DEBUG", "#", subTableSqlInstruction);
	  
	  db.executeUpdate(subTableSqlInstruction);
	  if (subTableIndexInstruction != null){
	    db.executeUpdate(subTableIndexInstruction);
	  }
	}
      }
      // update dictionary
      db.commit();
      // The caches are updated only after the commit succeeds, so a failure above leaves them
      // unchanged. Universal name IDs registered earlier in this method remain.
      elementDictionaryCache.put(elementName, typeName);
      elementInfoMapCache.put(elementName, elementInfo);
    } catch (DatabaseConnectionException e) {
      e.printStackTrace();
      throw new StorageException("Can't update element definition: " + e.getMessage(), e);
    }
  }

  /**
   * Returns the type name of the element which is specified by UniversalName. 
   * 
   * @param elementName universal name of the element
   * @return type name object
   */
  public TypeName getElementTypeName(ElementName elementName)
    throws StorageException {
    // Only successful lookups are cached, so an unknown element queries the database on every
    // call. Unlike getElementInfo, this method is not synchronized.
    TypeName ret = elementDictionaryCache.get(elementName);

    if (ret != null){
      return ret;
    }

    // element type not found in type dictionary

    String storageExceptionMessage = "Can't get type definition"
      + " of element " + elementName.toString();

    PreparedStatement queryStatement = null;
    DatabaseConnection.QueryResult r = null;
    try {
      queryStatement = db.prepareStatement("SELECT " + ColName_ElementTabTypeNS
					   + "," + ColName_ElementTabTypeName
					   + " FROM " + ELEMENT_TABLE_NAME 
					   + " WHERE " + ColName_ElementTabElementNS + "=?"
					   + " AND " + ColName_ElementTabElementName + "=?"
					   + " AND " + ColName_ElementTabDeleted + "=FALSE"
					   );

      int count = 0;
      String typeNamespace;
      String typeLocalName;

      typeNamespace = null;
      typeLocalName = null;
      try {
	queryStatement.setString(1, elementName.getNamespace());
	queryStatement.setString(2, elementName.getLocalName());
	r = new DatabaseConnection.QueryResult(queryStatement.executeQuery(), queryStatement);
      } catch (SQLException e) {
	throw new StorageException("Can't get element type name: "
				   + e.getMessage(), e);
      }
      while (r.next()) {
	count++;
	typeNamespace = r.getString(1);
	typeLocalName = r.getString(2);
      }
      // A null return means the element is unknown. Two or more live rows throw.
      if (count == 0 || typeNamespace == null || typeLocalName == null) {
	return null; // type not found
      } else if (count >= 2) {
	throw new StorageException(storageExceptionMessage + ": "
				   + "element type definition" + " multiply defined");
      }
      TypeName typeName = new TypeName(typeNamespace, typeLocalName);
      elementDictionaryCache.put(elementName, typeName);
      return typeName;
    } catch (DatabaseConnectionException e) {
      throw new StorageException(storageExceptionMessage + ": " + e.getMessage());
    } finally {
      try {
	if (r != null) {
	  r.close();
	}
      } catch (DatabaseConnectionException e) {
	throw new StorageException(storageExceptionMessage + ": " + e.getMessage());
      }
    }
  }

  /**
   * Returns ElementInfo object for a given UniversalName
   * @param elementName universal name of element
   * @return ElementInfo object
   */
  public synchronized ElementInfo getElementInfo(ElementName elementName)
    throws StorageException { 
    // This reads only the static cache and never the database. It returns null for any element not
    // put there by registerElementDefinition since the class was loaded.
    return elementInfoMapCache.get(elementName);
  }

  /**
   * bulk insertion of TypedInstance objects to database
   * @param buf bulk insert buffer
   * @param transactionSN serial number
   * @throws StorageException
   */
  public void bulkInsertElement(BulkInsertBuffer buf, long transactionSN) throws StorageException {

    // Each key's instances go into that element's table. The buffer is cleared only after every
    // group is inserted, so after a failure it still holds all entries, including groups already
    // written.
    for (Map.Entry<ElementName, List<TypedInstance>> p : buf.getBuffer().entrySet()){
      ElementName elementName = p.getKey();
      List<TypedInstance> objs = p.getValue();
      assert(! objs.isEmpty());
      String tableName = getUniversalNameID(elementName);
      try {
	ElementInserter.executeBulkInsert(db, tableName, objs, transactionSN);
      }
      catch (DatabaseConnectionException e) {
	throw new StorageException(e.getMessage(), e);
      }
    }
    buf.clear();
  }

  /**
   * Inserts an element
   * @param elementName elementName ElementName
   * @param obj TypedInstance object to be inserted
   * @param transactionSN transaction serial number
   * @return number of inserted records 
   */
  public int insertElement(ElementName elementName, TypedInstance obj, long transactionSN) throws StorageException {
    String tableName;
    try {
      tableName = getUniversalNameID(elementName);
    }
    catch (StorageException e){
      throw e;
    }
    try {
      ElementInserter.executeInsert(db, tableName, obj.getColumns(), transactionSN);
    }
    catch (DatabaseConnectionException e) {
      throw new StorageException("data insertion failed: " + e.getMessage(), e);
    }
    // The return value is always 1, because each call inserts exactly one instance.
    return 1;
  }

  /**
   * Deletes records from a table that suits a given predicate
   * @param elementName element name
   * @param predicate predicate description
   * @param transactionSN transaction serial number
   * @param virtualDelete if true then the record is marked as deleted (but not physically deleted)
   * @return number of deleted records
   */
  public int deleteElement(ElementName elementName, PredicateDescription predicate,
			   long transactionSN, boolean virtualDelete)
      throws StorageException {
    String id = getUniversalNameID(elementName);
    if (id == null){
      throw new StorageException(elementName + " not found");
    }
    
    String sqlString;

    // A virtual delete keeps the rows and sets _deleted_ to TRUE; otherwise the rows are removed.
    if (virtualDelete){
      // update delete flag
      sqlString 
	= "UPDATE " + id
	+ " SET " + ColName_SystemDeleted + "=TRUE"
	;	
    }
    else {
      // physically delete it

      sqlString 
	= "DELETE FROM " + id
	;	
    }
      

    // Without a predicate no WHERE clause is added, so every row of the table is affected,
    // including rows already flagged. With a predicate, only live rows are touched.
    if (predicate != null){
      sqlString += " WHERE " + ColName_SystemDeleted + "=FALSE" 
	+ " AND " + predicate.getSQLExpression();
    }

    LogWriter.qwrite("DEBUG", "#", sqlString);
  
    try {
      int ret = db.executeUpdate(sqlString);
      // Each delete commits immediately.
      db.commit();
      return ret;
    } catch (DatabaseConnectionException e) {
      throw new StorageException("Can't delete element "
				 + elementName.toString() + ": " + e.getMessage(), e);
    }
  }

  /**
   * Restores virtually deleted instances
   * @param elementName element name
   * @param predicate predicate
   * @param transactionSN serial number of transaction
   * @return number of restored instances
   * @throws StorageException
   */
  public int restoreElement(ElementName elementName, PredicateDescription predicate, long transactionSN)
      throws StorageException {
    String id = getUniversalNameID(elementName);
    if (id == null){
      throw new StorageException(elementName + " not found");
    }
    
    String sqlString;

    sqlString 
      = "UPDATE " + id
      + " SET " + ColName_SystemDeleted + "=FALSE"
      ;	
      

    // No _deleted_ filter is added. Without a predicate, every row of the table is set live again.
    if (predicate != null){
      sqlString += " WHERE " + predicate.getSQLExpression();
    }

    LogWriter.qwrite("DEBUG", "#", sqlString);
  
    try {
      int ret = db.executeUpdate(sqlString);
      db.commit();
      return ret;
    } catch (DatabaseConnectionException e) {
      throw new StorageException("Can't restore element "
				 + elementName.toString() + ": " + e.getMessage(), e);
    }
  }


  /**
   * Updates values of an element filtered with one-time predicate
   * @param elementName element name
   * @param updateValues values to be updated
   * @param predicate predicate description
   * @param transactionSN transaction serial number
   * @param virtualUpdate virtual update flag (not used by this implementation)
   * @return number of updated records
   * @throws StorageException
   */
  public int updateElement(ElementName elementName,
			   List<Pair<SimpleXPath, TypedInstance>> updateValues,
			   PredicateDescription predicate, long transactionSN, boolean virtualUpdate)
      throws StorageException {
    String id = getUniversalNameID(elementName);
    if (id == null){
      throw new StorageException(elementName + " not found");
    }

    // An empty update list returns 0 without running a query. This check comes after the element
    // lookup, so an unknown element still throws.
    if (updateValues.isEmpty()){
      return 0;
    }

    // The columns of all values are joined, in list order, into one UPDATE. Only the TypedInstance
    // side of each pair is used.
    List<TableColumn> columns = new ArrayList<TableColumn>();
    for (Pair<SimpleXPath,TypedInstance> p : updateValues){
      columns.addAll(p.getSecond().getColumns());
    }

    // Only live rows are updated.
    String whereBlock = ColName_SystemDeleted + "=FALSE";
    if (predicate != null){
      whereBlock += " AND " + predicate.getSQLExpression();
    }
    
    try {
	return ElementUpdator.executeUpdate(db, id, columns, transactionSN, whereBlock);
      }
      catch (DatabaseConnectionException e) {
	throw new StorageException("Can't update element "
				   + elementName.toString() + ": " + e.getMessage(), e);
      }
  }

  /**
   * Retrieves a set of instances which suit to a predicate from RDBMS
   * @param elementName element name
   * @param sqlWhereBlock predicate in SQL expression
   * @param sqlSortBlock string representation of the sort block described in SQL
   * @param trans transformation context
   * @param offsetCount offset count
   * @param limitCount max number of instances retrieved
   * @return TypedInstanceSet object
   * @throws StorageException
   */
  public TypedInstanceSet getTypedInstanceSet(ElementName elementName, String sqlWhereBlock, String sqlSortBlock,
					      tellevia.geometry.TransformationContext trans,
					      long offsetCount, long limitCount)
      throws StorageException {

    TypeDefinition type;

    try {
      type = super.getElementTypeDefinition(elementName);
    }
    catch (StorageException e){
      throw e;
    }
    if (type == null){
      throw new StorageException("type of element " + elementName + " not found");
    }

    String tableName;
    try {
      tableName = getUniversalNameID(elementName);
    }
    catch (StorageException e){
      throw e;
    }

    try {
      SQLDataType t = type.getSingleSQLDataType();
      String retrieveColumnString;

      if (t != null) {
	// special case
	retrieveColumnString = t.getSQLRetrieveColumnString(ColumnNameFactory.getTopLevelElementColumnName());
      } else {
	retrieveColumnString 
	  = ((new TableDefinition(type.getCompositeSQLDataType(this, null, null))
	      ).getCommaSeparatedColumnNamesForRawSQLString());
      }
      
      // _id_ is always selected first, before the data columns. DEFAULT_SET_NAME ("_s") is the
      // table alias, so where and sort blocks can qualify columns as _s.<column>.
      String sqlString = "SELECT _id_," + retrieveColumnString + " FROM " 
	+ tableName
	+ " " + DEFAULT_SET_NAME + genWhereAndLimitBlocks(sqlWhereBlock, offsetCount, limitCount, sqlSortBlock);

      LogWriter.qwrite("DEBUG", "#", sqlString);
      return new TypedInstanceSet(type, db.executeQuery(sqlString), this);
    } catch (DatabaseConnectionException e) {
      throw new StorageException("data retrieve failed: " + e.getMessage(), e);
      } catch (TypeException e) {
      throw new StorageException("data retrieve failed: " + e.getMessage(), e);
    }
  }


  /**
   * generates where/limit block
   * @param whereBlock where block in SQL
   * @param offsetCount offset count
   * @param limitCount limit count
   * @param additionalBlock any other SQL string after from or where block.
   * @return where/limit block string
   */
  protected String genWhereAndLimitBlocks(String whereBlock, long offsetCount, long limitCount, String additionalBlock){
    String sqlString = null;
    if (whereBlock != null){
      // Every where block starts with the _deleted_=FALSE filter. The caller's block is wrapped in
      // parentheses so that a top-level OR cannot get around that filter. Example: "a=1 OR b=2"
      // becomes " WHERE _deleted_=FALSE AND (a=1 OR b=2)".
      sqlString= " WHERE " + ColName_SystemDeleted + "=FALSE" + " AND (" + whereBlock + ")";
    }
    else {
      sqlString= " WHERE " + ColName_SystemDeleted + "=FALSE";
    }

    // The additional block, such as an ORDER BY, is placed before LIMIT, as SQL requires.
    if (additionalBlock != null){
      sqlString += " " + additionalBlock;
    }
    // A negative limitCount adds no LIMIT unless offsetCount is positive, in which case the
    // largest LIMIT is written, since SQL allows no OFFSET without one. Examples: offset 0 and
    // limit 10 give " LIMIT 10"; offset 5 and limit 10 give " LIMIT 10 OFFSET 5"; offset 0 and
    // limit -1 add nothing.
    if (limitCount >= 0 || offsetCount > 0){
      sqlString += " LIMIT ";
      if (limitCount < 0) {
	sqlString += Long.toString(Long.MAX_VALUE);
      }
      else {
	sqlString += Long.toString(limitCount);
      }
      if (offsetCount > 0){
	sqlString += " OFFSET " + Long.toString(offsetCount);
      }
    }
    return sqlString;
  }


  /**
   * Retrieves the number of instances that suits to a predicate.
   *
   * @param elementName element name
   * @param sqlWhereBlock predicate in SQL expression
   * @param limitCount max number of instances retrieved
   * @return the number of instances that suits to the predicate.
   * @throws StorageException
   */
  public long getCountOfTypedInstanceSet(ElementName elementName, String sqlWhereBlock, long limitCount)
    throws StorageException
  {
    String tableName=null;
    try {
      tableName = getUniversalNameID(elementName);
      String sqlString = "SELECT count(*) FROM " + tableName
	+ " " + DEFAULT_SET_NAME + genWhereAndLimitBlocks(sqlWhereBlock, 0, limitCount, null);
      
      DatabaseConnection.QueryResult result = db.executeQuery(sqlString);
      long count = 0;
      // The count query returns a single row; if no row comes back, it is treated as an error.
      if (result.next()) {
	count = result.getLong(1);
      }
      else {
	throw new StorageException("something wrong for query:" + sqlString );
      }
      result.close();
      return count;
    } catch (DatabaseConnectionException ex) {
      throw new StorageException("Can't access table for " + tableName + ":" + ex.getMessage(), ex);
    }
  }

  /**
   * Computes enveloped bounding box for a geometry property
   *
   * @param elementName element name
   * @param propertyColName short XPath representation of the geometry colum name
   * @param sqlWhereBlock predicate in SQL expression
   * @param limitCount max number of instances retrieved
   * @return the envelope of the matching instances, or null if no result row exists
   * @throws StorageException
   */
  public tellevia.geometry.DrmEnvelope getEnvelopeOfTypedInstanceSet(ElementName elementName, 
							      String propertyColName, 
							      String sqlWhereBlock,
							      long limitCount)
    throws StorageException
  {
    String tableName=null;
    try {
      tableName = getUniversalNameID(elementName);
      // @geo lives on the connection, so it is cleared first. Otherwise a value left by an earlier
      // call on the same connection would be merged into this envelope.
      db.executeUpdate("SET @geo = null");
      String realColName = GeometryPropertyTypeDefinition.convertShortXPathToColumnName(propertyColName);
      
      // The MySQL user variable @geo collects the bounding box. The count() subquery runs the
      // assignment once for each matching row. While @geo is null, it becomes the Envelope of the
      // row's geometry. After that, @geo becomes the Envelope of a GeometryCollection holding the row's
      // geometry and the previous @geo. The outer SELECT on __element__ only supplies a row from
      // which @geo is read. If no row matches (count 0), or if __element__ is empty, no row comes
      // back and null is returned.
      String sqlString = "SELECT AsText(@geo) FROM __element__ " + DEFAULT_SET_NAME + "  WHERE "
	+ "(SELECT count(@geo := if(@geo is null,Envelope(" + realColName + ")," +
	"Envelope(GeomFromText(concat('GeometryCollection(',"
	+ "AsText(" + realColName + "),"
	+ "',',"
	+ "AsText(@geo),')')))))" 
	+ " FROM " + tableName 
	+ genWhereAndLimitBlocks(sqlWhereBlock, 0, limitCount, null)
	+ ")" 
	+ " LIMIT 1";
      
      DatabaseConnection.QueryResult result = db.executeQuery(sqlString);
      
      if (! result.next()) {
	  result.close();
	  return null;  // Envelope does not exist
      }
      String bbox = result.getString(1);
      result.close();
      try {
	return tellevia.geometry.DrmEnvelope.scanPolygonWKT(bbox);
      }
      catch (Exception ex){
	throw new StorageException(ex);
      }
    } catch (DatabaseConnectionException ex) {
      throw new StorageException("Can't access table for " + tableName + ":" + ex.getMessage(), ex);
    }
  }


  /**
   * returns a list of bit string representation of a sub table 
   * which is connected to the parent table/feature with foreign key
   * @param tableName name of the sub table
   * @param parentID Key indicating the corresponding entry in the parent table
   * @return a list of byte string
   */
  public List<String> getSubTableValues(String tableName, long parentID) 
    throws StorageException {
    // parentID is a long and is written as a numeric literal.
    String query = "SELECT " + ColumnNameFactory.getTopLevelElementColumnName() 
      + " FROM " + tableName 
      + " WHERE _parent_id_=" + parentID;
    LogWriter.qwrite("DEBUG", "#", query);
    List<String> ret = new ArrayList<String>();
    try {
      DatabaseConnection.QueryResult r = db.executeQuery(query);
      while (r.next()) {
	String rawBytes = r.getString(1);
	// Null BLOB values are skipped, so the list can be shorter than the number of rows.
	if (rawBytes == null){
	  continue;
	}
	ret.add(r.getString(1));
      }
      r.close();
    } catch (DatabaseConnectionException e) {
      throw new StorageException(e);
    }
    return ret;
  }


  /**
   * @return List of universal names of all features (in the database)
   */
  public List<ElementName> getElementList() 
    throws StorageException {
    DatabaseConnection.QueryResult queryResult;
    try {
      // Only element rows not flagged deleted are listed.
      queryResult = db.executeQuery("SELECT "
				    + ColName_ElementTabElementNS + ","
				    + ColName_ElementTabElementName
				    + " FROM " + ELEMENT_TABLE_NAME 
				    + " WHERE deleted=FALSE");
    } catch (DatabaseConnectionException e) {
      throw new StorageException(e);
    }
    List<ElementName> featureTypeList = new ArrayList<ElementName>();
    try {
      while (queryResult.next()) {
	featureTypeList.add(new ElementName(queryResult.getString(1),queryResult.getString(2)));
      }
      queryResult.close();
    } catch (DatabaseConnectionException e) {
      throw new StorageException(e);
    }
    return featureTypeList;
  }

  /**
   * Registers a universal name in the dictionary if it is not registered
   * @param universalName UniversalName object
   * @throws StorageException
   */
  public void registerUniversalNameIfNotRegistrated(UniversalName universalName)
    throws StorageException {
    LogWriter.qwrite("DEBUG", getClass().getName(), ": ", "registerUniversalNameIfNotRegistrated: ", 
		     universalName.getNamespace(), " - ", universalName.getLocalName(), "]");
    // Returns early when an ID already exists, whether cached or stored.
    if (getUniversalNameID(universalName) != null){
      LogWriter.qwrite("DEBUG", getClass().getName(), ": ", "registerUniversalNameIfNotRegistrated: ", 
		       "already registered ",
		       universalName.getNamespace(), " - ", universalName.getLocalName(), "]");
      return;
    }
    try {
      db.startTransaction();
      // IDs are the maximum plus one: with a highest id_number of 11, the new name gets 12 and
      // idString "id12".
      long idNumber = 
	db.getMaxLongValueFromTable(UNIVERSAL_NAME_ALIAS_TABLE_NAME, ColName_UNameTabSerialNum);
      idNumber++;
      String idString = genUniversalIdString(universalName, idNumber);

      // alias: <id> "-" <last non empty part of the namespace> "-" <local name>
      String alias = idString;
      // Example: serial 12, a namespace whose last non-empty "/" part is "gml", and local name
      // "Point" give the alias "id12-gml-Point". With a null namespace the alias is "id12-Point".
      if (universalName.getNamespace() != null){
	alias +="-" + tellevia.util.StringSplitter.getLastNonEmptyElement(universalName.getNamespace(),"/");
      }

      alias += "-" + universalName.getLocalName();

      PreparedStatement s = db.prepareStatement("INSERT INTO "
						+ UNIVERSAL_NAME_ALIAS_TABLE_NAME
						+ " ("
						+ ColName_UNameTabNameSpace + ","
						+ ColName_UNameTabLocalName + ","
						+ ColName_UNameTabSerialNum + ","
						+ ColName_UNameTabId + ","
						+ ColName_UNameTabAlias
						+ ")"
						+ " VALUES (?,?,?,?,?)");
      try {
	// The namespace is stored through getNamespaceNonNull, the same form getUniversalNameID uses
	// for lookup, so a null namespace is found again.
	s.setString(1, universalName.getNamespaceNonNull());
	s.setString(2, universalName.getLocalName());
	s.setLong(3, idNumber);
	s.setString(4, idString);
	s.setString(5, alias);
	db.executeUpdate(s);
	db.commit();
      } catch (SQLException e) {
	throw new StorageException("Can't update universal name id: " + e.getMessage(), e);
      }
      // This call loads the new ID into universalNameDictionaryCache.
      getUniversalNameID(universalName);
    } catch (DatabaseConnectionException e) {
      e.printStackTrace();
      try {
	// On DatabaseConnectionException, the transaction started above is rolled back before the
	// exception is rethrown.
	db.rollback();
      } catch (DatabaseConnectionException de){
	de.printStackTrace();
	throw new StorageException("Can't rollback database connection", de);
      }
      throw new StorageException("Can't update universal name id: " + e.getMessage(), e);
    }
  }

  /**
   * Returns an internal ID (the table name (universal name DB ID)) that corresponds to universalName.
   * Returns null if not found.
   * @param universalName UniversalName object
   * @return an internal ID for the universal name
   * @throws StorageException
   */
  public String getUniversalNameID(UniversalName universalName)
    throws StorageException {
    // Only IDs that were found are cached, so a miss goes to the database each time. This class
    // never removes a cached ID.
    String id = universalNameDictionaryCache.get(universalName);
    if (id != null){
      return id;
    }

    DatabaseConnection.QueryResult queryResult = null;
    try {
      PreparedStatement queryStatement = db.prepareStatement("SELECT "
				    + ColName_UNameTabId 
				    + " FROM " + UNIVERSAL_NAME_ALIAS_TABLE_NAME 
				    + " WHERE NOT deleted"
				    + " AND "
				    + ColName_UNameTabNameSpace + "=?"
				    + " AND "
				    + ColName_UNameTabLocalName + "=?");
      try {
	queryStatement.setString(1, universalName.getNamespaceNonNull());
	queryStatement.setString(2, universalName.getLocalName());
	queryResult = db.executeQuery(queryStatement);
      } catch (SQLException e) {
	throw new StorageException(e.getMessage(), e);
      }
      long count = 0;
      while (queryResult.next()) {
	id = queryResult.getString(1);
	count++;
      }
      // Null means the name is not registered. Two live rows for one name throw.
      if (count == 0){
	return null;
      }
      else if (count >= 2){
	throw new StorageException("Database consistency error: id of ["
				   + universalName.getNamespace()
				   + " - " 
				   + universalName.getLocalName() 
				   + "] multiply defined");
      }
      
      universalNameDictionaryCache.put(universalName, id);
    } catch (DatabaseConnectionException e) {
      throw new StorageException(e);
    }
    finally {
      if (queryResult != null){
	try {
	  queryResult.close();
	} catch (DatabaseConnectionException e) {
	  throw new StorageException("Can't close database connection", e);
	}
      }
    }
    return id;
  }

  /**
   * Gets current system time from RDBMS
   * @return current system time
   * @throws StorageException
   */
  public java.util.Date getCurrentTime() throws StorageException {
    try {
      return db.getCurrentTime();
    }
    catch (DatabaseConnectionException e){
      throw new StorageException(e);
    }
  }
  /**
   * Generates identification string by concatenating prefix and serial number
   * @param uname name
   * @param serialNum serial number
   * @return ID string
   */
  protected String genUniversalIdString(UniversalName uname, Long serialNum){
    // uname does not affect the result: "id" plus 12 gives "id12". This string also serves as the
    // element's table name.
    return UNameIdPrefix + Long.toString(serialNum);
  }

  /**
   * Registers a transaction URI in the transaction log
   * @param uri transaction URI
   * @return serial number of transaction 
   * @throws StorageException 
   */
  public long registerTransactionURI(String uri) throws StorageException {
    LogWriter.qwrite("DEBUG", getClass().getName(), ".registerTransactionURI(): ", "uri=",  uri);
    long serialNumber = 0;
    try {
      PreparedStatement statement = db.prepareStatement("INSERT INTO "
							+ TRANSACTION_LOG_TABLE_NAME
							+ " ("
							+ ColName_TransTabSerialNum + ", "
							+ ColName_TransTabURI
							+ ")"
							+ " VALUES (?, ?)");
      try {
	// Transaction serials are the maximum plus one, so a highest value of 41 gives 42.
	serialNumber = 
	db.getMaxLongValueFromTable(TRANSACTION_LOG_TABLE_NAME, ColName_TransTabSerialNum);
	serialNumber++;

	db.startTransaction();
	statement.setLong(1, serialNumber);
	statement.setString(2, uri);
	db.executeUpdate(statement);
	db.commit();
	return serialNumber;
      } catch (SQLException ex) {
	LogWriter.qwrite("DEBUG", getClass().getName(), ".registerTransactionURI(): ", "SQLException: " + ex.getMessage());
	// The transaction is rolled back if the insert or the commit fails.
	db.rollback();
	throw new StorageException("Can't insert transaction log:" + ex.getMessage(), ex);
      } catch (DatabaseConnectionException ex) {
	LogWriter.qwrite("DEBUG", getClass().getName(), ".registerTransactionURI(): ", "DatabaseConnectionException: " + ex.getMessage());
	db.rollback();
	throw new StorageException("Can't insert transaction log:" + ex.getMessage(), ex);
      }
    } catch (DatabaseConnectionException ex) {
      LogWriter.qwrite("DEBUG", getClass().getName(), ".registerTransactionURI(): ", "DatabaseConnectionException: " + ex.getMessage());
      throw new StorageException("Can't update transaction log:" + ex.getMessage(), ex);
    }
  }

  public long getTransactionSerialNumber(String uri) throws StorageException {
    LogWriter.qwrite("DEBUG", getClass().getName(), "::getTransactionSerialNumber(): ", "uri=", uri);
    long serialNumber = 0;
    try {
      PreparedStatement queryStatement =
	db.prepareStatement("SELECT " + ColName_TransTabSerialNum 
			 + " from " + TRANSACTION_LOG_TABLE_NAME 
			 + " where " + ColName_TransTabURI + "=?");
      queryStatement.setString(1, uri);
      DatabaseConnection.QueryResult result = db.executeQuery(queryStatement);
      if (result.next()){
	serialNumber = result.getLong(1);
      }
      else {
	// A return of 0 means the URI is not in the log. A second matching row throws.
	serialNumber = 0;
      }
      if (result.next()){
	throw new StorageException("multiple serial number for Transaction URI:" + uri);
      }
      result.close();
      return serialNumber;
    } catch (SQLException ex) {
      throw new StorageException("Can't access transaction log:" + ex.getMessage(), ex);
    } catch (DatabaseConnectionException ex) {
      throw new StorageException("Can't access transaction log:" + ex.getMessage(), ex);
    }
  }


  public String getMostRecentTransactionURI() throws StorageException {
    LogWriter.qwrite("DEBUG", getClass().getName(), "::getMostRecentTransactionURI()");
    String uri = null;
    try {
      DatabaseConnection.QueryResult result =
	db.executeQuery("SELECT " + ColName_TransTabURI
			 + " from " + TRANSACTION_LOG_TABLE_NAME 
			 + " order by "
			 + ColName_TransTabSerialNum 
			 + " desc limit 1");
      // The highest serial wins. Null is returned when the log is empty.
      if (result.next()){
	uri = result.getString(1);
      }
      else {
	uri = null;
      }
      if (result.next()){
	throw new StorageException("multiple uri for most recent transaction");
      }
      result.close();
      return uri;
    } catch (DatabaseConnectionException ex) {
      throw new StorageException("Can't access transaction log:" + ex.getMessage(), ex);
    }
  }

  public String getMostRecentTransactionURIFor(String nsURI, String localname) throws StorageException{
    return getMostRecentTransactionURIFor(new UniversalName(nsURI, localname));
  }

  public String getMostRecentTransactionURIFor(UniversalName uname) throws StorageException {
    String featureTableName = getUniversalNameID(uname);
    String uri = null;
    try {
      // This finds the log entry whose serial equals the largest _transaction_id_ in the feature's
      // table, virtually deleted rows included. With an empty table, max() is NULL, nothing
      // matches, and null is returned.
      DatabaseConnection.QueryResult result =
	db.executeQuery("SELECT " + ColName_TransTabURI
			+ " from " + TRANSACTION_LOG_TABLE_NAME 
			+ " where "
			+ ColName_TransTabSerialNum 
			+ "= (select max(_transaction_id_) from "
			+ featureTableName
			+ ")"
			+ " limit 1");
      if (result.next()){
	uri = result.getString(1);
      }
      else {
	uri = null;
      }
      if (result.next()){
	throw new StorageException("multiple uri for most recent transaction");
      }
      result.close();
      return uri;
    } catch (DatabaseConnectionException ex) {
      throw new StorageException("Can't access transaction log:" + ex.getMessage(), ex);
    }
  }

  
  /**
   * Shared by all instances and loaded once; a non-null value means it has already been loaded.
   */
  private static CoordinateSystemTransformationDictionary coordTransDictionary = null;

  /**
   * initializes coordTransDictionary
   */
  private synchronized void initializeCoordTransDictionary() throws DatabaseConnectionException {
    // Later connections reuse the loaded dictionary. Transformations added through
    // registerCoordinateSystemTransformation are put into it directly.
    if (coordTransDictionary != null) {
      return;
    }

    coordTransDictionary = new CoordinateSystemTransformationDictionary();

    try {
      PreparedStatement get = db.prepareStatement("SELECT "
						  + ColName_CoordTransID + ","
						  + ColName_CoordTransSource + ","
						  + ColName_CoordTransTarget + ","
						  + ColName_CoordTransSourceDim + ","
						  + ColName_CoordTransTargetDim + ","
						  + ColName_CoordTransMethod + ","
						  + ColName_CoordTransValue + ","
						  + ColName_CoordTransError
						  + " FROM " + COORD_TRANS_TABLE_NAME
						  + " WHERE " + ColName_CoordTransDeleted
						  + "=FALSE"
						  );
      DatabaseConnection.QueryResult r = db.executeQuery(get);
      while (r.next()) {
	String id = r.getString(1);
	String source = r.getString(2);
	String target = r.getString(3);
	long sourceDim = r.getLong(4);
	long targetDim = r.getLong(5);
	String method = r.getString(6);
	String value = r.getString(7);
	String transError = r.getString(8);

	// Every row is built as an affine transformation. This method check is an assert and runs only
	// when assertions are enabled.
	assert(method.equals("AffineTransformation"));

	double[][] matrix;
	try {
	  LogWriter.qwrite("DEBUG", "TextUtil.parseMatrixValue:",
		      "value = [", value, "],",
		      "sourceDim = ", sourceDim, ",",
		      "targetDim + 1 = ",(targetDim+1));
	  // The dimensions are passed as given: sourceDim 2 and targetDim 2 pass 2 and 3 to the
	  // parser.
	  matrix = tellevia.util.TextUtil.parseMatrixValue(value, sourceDim, targetDim+1);
	}
	catch (ParseException e){
	  // The failure is wrapped as DatabaseConnectionException so that it fits the signature
	  // through which it reaches connect via initializeStorage.
	  throw new DatabaseConnectionException("matrix parsing failed: " + e.getMessage(), e);
	}

	coordTransDictionary.put(new AffineCoordinateSystemTransformation(id, new CoordinateSystem(source), new CoordinateSystem(target), sourceDim, targetDim, matrix, transError));
      }
      r.close();
    }
    catch (DatabaseConnectionException e){
      // The next connect loads the dictionary again.
      coordTransDictionary = null;
      throw new DatabaseConnectionException("failed to create coordinate system transformation dictionary: " + e.getMessage(), e);
    }
  }

  /**
   * registers a coordinate system transformation in the storage
   * @param trans registered instance
   */
  public synchronized void registerCoordinateSystemTransformation(CoordinateSystemTransformation trans) throws StorageException {
    try {
      // Rows with the same identifier are flagged deleted before the new row is inserted.
      // initializeCoordTransDictionary loads only rows whose deleted column is FALSE.
      PreparedStatement del = db.prepareStatement("UPDATE "
						  + COORD_TRANS_TABLE_NAME
						  + " SET " + ColName_CoordTransDeleted
						  + "=TRUE"
						  + " WHERE " + ColName_CoordTransID
						  + "=?"
						  );
      
      del.setString(1, trans.getIdentifier());
      
      PreparedStatement ins = db.prepareStatement("INSERT INTO "
						  + COORD_TRANS_TABLE_NAME
						  + " ("
						  + ColName_CoordTransID + ","
						  + ColName_CoordTransSource + ","
						  + ColName_CoordTransTarget + ","
						  + ColName_CoordTransSourceDim + ","
						  + ColName_CoordTransTargetDim + ","
						  + ColName_CoordTransMethod + ","
						  + ColName_CoordTransValue + ","
						  + ColName_CoordTransError + ","
						  + ColName_CoordTransDeleted + ")"
						  + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, FALSE)"
						  );
      ins.setString(1, trans.getIdentifier());
      ins.setString(2, trans.getSourceCS().getSrsName());
      ins.setString(3, trans.getTargetCS().getSrsName());
      ins.setLong(4, trans.getSourceDimension());
      ins.setLong(5, trans.getTargetDimension());
      ins.setString(6, trans.getTransformName());
      ins.setString(7, trans.encode());
      ins.setString(8, trans.getTransformErrorDescription());
      startTransaction();

      // A random transaction URI is logged for this change.
      registerTransactionURI(tellevia.util.Itk.genUriRandom());
      db.executeUpdate(del);
      db.executeUpdate(ins);
      db.commit();
    } catch (SQLException e) {
      throw new StorageException("Can't update coordinate system transformation: "
				 + e.getMessage(), e);
    } catch (DatabaseConnectionException e) {
      throw new StorageException("Can't update coordinate system transformation: "
				 + e.getMessage(), e);
    }

    // The in-memory dictionary is updated only after the commit succeeds. connect must have run
    // first so that the dictionary exists.
    coordTransDictionary.put(trans);
  }

  /**
   * returns CoordinateSystemTransformationDictionary object.
   * Only one instance will be created for entire system, being shared by all DBMSStorageManager instances.
   * @return dictionary
   */
  public synchronized CoordinateSystemTransformationDictionary getCoordTransDictionary() throws StorageException {
    // Null until connect has loaded it.
    return coordTransDictionary;
  }

  /**
   * restore permission manager from database
   * @param defaultPermission permission applied when no rule matches
   * @return permission manager holding the stored rules
   */
  public PermissionManager restorePermissionManager(PermissionType defaultPermission) throws StorageException {
    PermissionManager ret = new PermissionManager(defaultPermission);
    try {
      PreparedStatement get = db.prepareStatement("SELECT "
						  + ColName_PermissionAccountName + ","
						  + ColName_PermissionAllowDeny + ","
						  + ColName_PermissionFeatureNamespace + ","
						  + ColName_PermissionFeatureLocalName
						  + " FROM " + PERMISSION_TABLE_NAME
						  );
      DatabaseConnection.QueryResult r = db.executeQuery(get);
      while (r.next()) {
	String accountName = r.getString(1);
	boolean allowDeny = r.getBoolean(2);
	String featureNamespace = r.getString(3);
	String featureLocalName = r.getString(4);
	// allow_deny TRUE maps to Allow and FALSE maps to Deny, matching addPermissionRule. With no
	// ORDER BY and no deleted filter, every stored rule is added in the order the database
	// returns.
	ret.addPermissionRule(new PermissionDirective((allowDeny) ? PermissionType.Allow: PermissionType.Deny, 
					 new tellevia.auth.Account(accountName), 
					 new UniversalName(featureNamespace, featureLocalName)));
      }
      r.close();
    }
    catch (DatabaseConnectionException e){
      throw new StorageException("failed to restore permission rules: " + e.getMessage(), e);
    }
    return ret;
  }

  /**
   * adds a permission rule instance and store it
   * @param directive permission rule to be stored
   */
  public void addPermissionRule(PermissionDirective directive) throws StorageException {
    try {
      PreparedStatement ins = db.prepareStatement("INSERT INTO "
						  + PERMISSION_TABLE_NAME
						  + " ("
						  + ColName_PermissionAccountName + ","
						  + ColName_PermissionAllowDeny + ","
						  + ColName_PermissionFeatureNamespace + ","
						  + ColName_PermissionFeatureLocalName + ")"
						  + " VALUES (?, ?, ?, ?)"
						  );
      ins.setString(1, directive.getAccount().getName());
      // Stored as a boolean: TRUE for Allow and FALSE for anything else, which is read back as
      // Deny.
      ins.setBoolean(2, (directive.getAllowDeny() == PermissionType.Allow));
      ins.setString(3, directive.getFeatureName().getNamespace());
      ins.setString(4, directive.getFeatureName().getLocalName());
      
      startTransaction();

      registerTransactionURI(tellevia.util.Itk.genUriRandom());
      db.executeUpdate(ins);
      db.commit();
    } catch (SQLException e) {
      throw new StorageException("Can't update permission rule: "
				 + e.getMessage(), e);
    } catch (DatabaseConnectionException e) {
      throw new StorageException("Can't update permission rule: "
				 + e.getMessage(), e);
    }
  }
}
