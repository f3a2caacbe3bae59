/*
 * Collects, as static constants, the element, attribute and attribute-value names used for SOAP,
 * XML Schema, GML and the MISP service. Each is built once as a DeclaredName from a local name and
 * either a NameSpace constant or a null namespace. Callers read these shared instances directly.
 * Several response and result names are built from the local name of an earlier request constant,
 * so the order of declarations matters during class initialization.
 */
package tellevia.xml;

/**
 * <b>Declared名空間の定義</b>
 * 
 */
public class Lexicon
{

	/**
	 * The private constructor keeps the class from being instantiated, so all access goes through
	 * the static fields.
	 */
	private Lexicon()
	{
	}

	/*------------------
	 * SOAP
	 ------------------*/
	public static final DeclaredName SoapEnvelope = new DeclaredName("Envelope",
			NameSpace.SOAP_ENV);
	/**
	 * Placed in the same SOAP envelope namespace as Envelope, Header and Body, so a name must
	 * carry both that namespace and the lower-case local name protocolVersion to correspond to
	 * this constant.
	 */
	public static final DeclaredName SoapProtoVersion = new DeclaredName(
			"protocolVersion", NameSpace.SOAP_ENV);
	public static final DeclaredName SoapHeader = new DeclaredName("Header",
			NameSpace.SOAP_ENV);
	public static final DeclaredName SoapBody = new DeclaredName("Body",
			NameSpace.SOAP_ENV);
	public static final DeclaredName SoapFault = new DeclaredName("Fault",
			NameSpace.SOAP_ENV);

	/**
	 * faultcode, faultstring and detail keep their lower-case spelling in the SOAP envelope
	 * namespace, and XML names are case-sensitive, so the local names must match exactly.
	 */
	public static final DeclaredName SoapFaultCode = new DeclaredName(
			"faultcode", NameSpace.SOAP_ENV);
	public static final DeclaredName SoapFaultString = new DeclaredName(
			"faultstring", NameSpace.SOAP_ENV);
	public static final DeclaredName SoapFaultDetail = new DeclaredName(
			"detail", NameSpace.SOAP_ENV);

	/*------------------
	 * XMLSchema
	 ------------------*/
	public static final DeclaredName XsdSchema = new DeclaredName("schema",
			NameSpace.XML_SCHEMA);
	public static final DeclaredName XsdImport = new DeclaredName("import",
			NameSpace.XML_SCHEMA);

	public static final DeclaredName XsdElement = new DeclaredName("element",
			NameSpace.XML_SCHEMA);
	public static final DeclaredName XsdComplexType = new DeclaredName(
			"complexType", NameSpace.XML_SCHEMA);
	public static final DeclaredName XsdSimpleType = new DeclaredName(
			"simpleType", NameSpace.XML_SCHEMA);
	public static final DeclaredName XsdGroup = new DeclaredName("group",
			NameSpace.XML_SCHEMA);

	public static final DeclaredName XsdComplexContent = new DeclaredName(
			"complexContent", NameSpace.XML_SCHEMA);
	public static final DeclaredName XsdSimpleContent = new DeclaredName(
			"simpleContent", NameSpace.XML_SCHEMA);
	public static final DeclaredName XsdExtension = new DeclaredName(
			"extension", NameSpace.XML_SCHEMA);
	public static final DeclaredName XsdRestriction = new DeclaredName(
			"restriction", NameSpace.XML_SCHEMA);

	public static final DeclaredName XsdSequence = new DeclaredName("sequence",
			NameSpace.XML_SCHEMA);
	public static final DeclaredName XsdChoice = new DeclaredName("choice",
			NameSpace.XML_SCHEMA);
	public static final DeclaredName XsdAll = new DeclaredName("all",
			NameSpace.XML_SCHEMA);

	public static final DeclaredName XsdAttribute = new DeclaredName(
			"attribute", NameSpace.XML_SCHEMA);

	/**
	 * These four attribute names carry the XML Schema namespace, unlike the null-namespace
	 * attribute names later in this class such as srsName or limit.
	 */
	public static final DeclaredName XsdAttrNamespace = new DeclaredName(
			"namespace", NameSpace.XML_SCHEMA);
	public static final DeclaredName XsdAttrSchemaLocation = new DeclaredName(
			"schemaLocation", NameSpace.XML_SCHEMA);
	public static final DeclaredName XsdAttrTargetNs = new DeclaredName(
			"targetNamespace", NameSpace.XML_SCHEMA);
	public static final DeclaredName XsdAttrBase = new DeclaredName("base",
			NameSpace.XML_SCHEMA);

	/**
	 * Although it sits in the XML Schema group, this constant is built in the MISP namespace with
	 * local name id. That is the same pair as MispAttrId further down, held in a separate
	 * instance.
	 */
	public static final DeclaredName XsdAttrMispAttrId = new DeclaredName("id",
			NameSpace.MISP);

	/*------------------
	 * misp:indexed
	 ------------------*/
	public static final DeclaredName MispAttrIndexed = new DeclaredName(
			"indexed", NameSpace.MISP);
	/**
	 * Constants whose field name ends in an underscore and a word, like this one, hold a bare
	 * value with a null namespace next to the attribute constant whose field name they extend.
	 * Here the attribute is indexed in the MISP namespace.
	 */
	public static final DeclaredName MispAttrIndexed_True = new DeclaredName(
			"true", null);

	/*------------------
	 * GML
	 ------------------*/
	public static final DeclaredName GmlFeatureMember = new DeclaredName(
			"featureMember", NameSpace.GML);

	/**
	 * The geometry element names from Geometry through MultiPolygon all share the GML namespace
	 * and keep their capitalized local names exactly.
	 */
	public static final DeclaredName GmlGeometry = new DeclaredName("Geometry",
			NameSpace.GML);
	public static final DeclaredName GmlPoint = new DeclaredName("Point",
			NameSpace.GML);
	public static final DeclaredName GmlCurve = new DeclaredName("Curve",
			NameSpace.GML);
	public static final DeclaredName GmlLineString = new DeclaredName(
			"LineString", NameSpace.GML);
	public static final DeclaredName GmlLinearRing = new DeclaredName(
			"LinearRing", NameSpace.GML);
	public static final DeclaredName GmlSurface = new DeclaredName("Surface",
			NameSpace.GML);
	public static final DeclaredName GmlPolygon = new DeclaredName("Polygon",
			NameSpace.GML);

	public static final DeclaredName GmlBox = new DeclaredName("Box",
			NameSpace.GML);
	public static final DeclaredName GmlGeometryCollection = new DeclaredName(
			"GeometryCollection", NameSpace.GML);
	public static final DeclaredName GmlMultiPoint = new DeclaredName(
			"MultiPoint", NameSpace.GML);
	public static final DeclaredName GmlMultiCurve = new DeclaredName(
			"MultiCurve", NameSpace.GML);
	public static final DeclaredName GmlMultiLineString = new DeclaredName(
			"MultiLineString", NameSpace.GML);
	public static final DeclaredName GmlMultiSurface = new DeclaredName(
			"MultiSurface", NameSpace.GML);
	public static final DeclaredName GmlMultiPolygon = new DeclaredName(
			"MultiPolygon", NameSpace.GML);

	public static final DeclaredName GmlCoordinates = new DeclaredName(
			"coordinates", NameSpace.GML);
	/**
	 * Both exterior and outerBoundaryIs, and both interior and innerBoundaryIs, are kept as
	 * separate GML element constants, so each spelling has its own constant.
	 */
	public static final DeclaredName GmlExterior = new DeclaredName("exterior",
			NameSpace.GML);
	public static final DeclaredName GmlOuterBoundaryIs = new DeclaredName(
			"outerBoundaryIs", NameSpace.GML);
	public static final DeclaredName GmlInterior = new DeclaredName("interior",
			NameSpace.GML);
	public static final DeclaredName GmlInnerBoundaryIs = new DeclaredName(
			"innerBoundaryIs", NameSpace.GML);

	/**
	 * srsName is built with a null namespace, unlike the GML elements around it, so it carries
	 * only its local name.
	 */
	public static final DeclaredName GmlAttrSrsName = new DeclaredName(
			"srsName", null);

	public static final DeclaredName GmlBeginPosition = new DeclaredName(
			"beginPosition", NameSpace.GML);
	public static final DeclaredName GmlEndPosition = new DeclaredName(
			"endPosition", NameSpace.GML);
	/**
	 * The attribute indeterminatePosition and its value unknown below both carry a null namespace,
	 * while beginPosition and endPosition above are GML elements.
	 */
	public static final DeclaredName GmlAttrIndeterminatePositon = new DeclaredName(
			"indeterminatePosition", null);
	public static final DeclaredName GmlAttrIndeterminatePositon_Unknown = new DeclaredName(
			"unknown", null);

	/**
	 * Envelope shares its local name with SoapEnvelope; only the namespace, GML versus SOAP
	 * envelope, tells the two constants apart.
	 */
	public static final DeclaredName GmlEnvelope = new DeclaredName("Envelope",
			NameSpace.GML);

	/**
	 * Null is a GML element, while its value inapplicable below carries no namespace.
	 */
	public static final DeclaredName GmlNull = new DeclaredName("Null",
			NameSpace.GML);
	public static final DeclaredName GmlNull_Inapplicable = new DeclaredName(
			"inapplicable", null);

	/*------------------
	 * SOAP Body
	 ------------------*/
	// Request
	public static final DeclaredName MispRegisterFeatureType = new DeclaredName(
			"RegisterFeatureType", NameSpace.MISP);
	/**
	 * Request names in this group are plain MISP element names; several of them feed the Response
	 * constants below through their localname field.
	 */
	public static final DeclaredName MispRegisterCoordinateSystemTransformation = new DeclaredName(
			"RegisterCoordinateSystemTransformation", NameSpace.MISP);

	public static final DeclaredName MispDescribeFeatureType = new DeclaredName(
			"DescribeFeatureType", NameSpace.MISP);

	public static final DeclaredName MispGetCapabilities = new DeclaredName(
			"GetCapabilities", NameSpace.MISP);
	public static final DeclaredName MispGetFeature = new DeclaredName(
			"GetFeature", NameSpace.MISP);
	public static final DeclaredName MispTransaction = new DeclaredName(
			"Transaction", NameSpace.MISP);

	/**
	 * GetCoordinateSystemTransformation and ManageAuth are requests too. Only ManageAuth gets a
	 * derived Response constant below; the response for the transformation request is spelled out
	 * literally later in this class.
	 */
	public static final DeclaredName MispGetCoordinateSystemTransformation = new DeclaredName(
			"GetCoordinateSystemTransformation", NameSpace.MISP);
	public static final DeclaredName MispManageAuth = new DeclaredName(
			"ManageAuth", NameSpace.MISP);

	// Response
	public static final DeclaredName MispRegisterFeatureTypeResponse = new DeclaredName(
			MispRegisterFeatureType.localname + "Response", NameSpace.MISP);
	/**
	 * Each Response constant appends Response to a request's local name;
	 * RegisterCoordinateSystemTransformation becomes
	 * RegisterCoordinateSystemTransformationResponse. Java runs static initializers in textual
	 * order, so the request field must stay above its response. If it were moved below, it would
	 * still be null here, reading localname would throw, and class initialization would fail.
	 */
	public static final DeclaredName MispRegisterCoordinateSystemTransformationResponse = new DeclaredName(
			MispRegisterCoordinateSystemTransformation.localname + "Response",
			NameSpace.MISP);

	/**
	 * DescribeFeatureType plus Response gives DescribeFeatureTypeResponse, so changing the
	 * request's local name changes this response with it.
	 */
	public static final DeclaredName MispDescribeFeatureTypeResponse = new DeclaredName(
			MispDescribeFeatureType.localname + "Response", NameSpace.MISP);

	public static final DeclaredName MispGetCapabilitiesResponse = new DeclaredName(
			MispGetCapabilities.localname + "Response", NameSpace.MISP);
	public static final DeclaredName MispGetFeatureResponse = new DeclaredName(
			MispGetFeature.localname + "Response", NameSpace.MISP);
	/**
	 * Transaction plus Response gives TransactionResponse; the same request name also yields
	 * TransactionResult further down.
	 */
	public static final DeclaredName MispTransactionResponse = new DeclaredName(
			MispTransaction.localname + "Response", NameSpace.MISP);
	public static final DeclaredName MispManageAuthResponse = new DeclaredName(
			MispManageAuth.localname + "Response", NameSpace.MISP);

	/**
	 * The element of an affine transformation in RegisterCoordinateSystemTransformation and
	 * GetCoordinateSystemTransformationResponse, named as its getTransformName.
	 */
	public static final DeclaredName MispAffineTransformation = new DeclaredName(
			"AffineTransformation", NameSpace.MISP);

	/*------------------
	 * MISPサービス固有 Capabilties
	 ------------------*/
	public static final DeclaredName MispTransactionResult = new DeclaredName(
			MispTransaction.localname + "Result", NameSpace.MISP);

	/**
	 * TransactionResult above is built the same way, from Transaction plus Result, and also needs
	 * MispTransaction initialized first. WFS_Capabilities keeps its underscore and is placed in
	 * the MISP namespace, not in WFS.
	 */
	public static final DeclaredName MispWfsCapabilities = new DeclaredName(
			"WFS_Capabilities", NameSpace.MISP);

	public static final DeclaredName MispCapabilities = new DeclaredName(
			"Capabilities", NameSpace.MISP);
	public static final DeclaredName MispFeatureTypeList = new DeclaredName(
			"FeatureTypeList", NameSpace.MISP);
	public static final DeclaredName MispOperations = new DeclaredName(
			"Operations", NameSpace.MISP);

	public static final DeclaredName MispFeatureType = new DeclaredName(
			"FeatureType", NameSpace.MISP);

	/**
	 * Spelled out in full rather than derived, yet it equals GetCoordinateSystemTransformation
	 * plus Response, the value the derivation used for the other responses would give.
	 */
	public static final DeclaredName MispGetCoordinateSystemTransformationResponse = new DeclaredName(
			"GetCoordinateSystemTransformationResponse", NameSpace.MISP);

	/*------------------
	 * MISPサービス固有 Transactionのレスポンス
	 ------------------*/
	public static final DeclaredName MispUpdate = new DeclaredName("Update",
			NameSpace.MISP);
	/**
	 * Update, Delete and Insert are MISP element names. The matching InsertCount, UpdateCount and
	 * DeleteCount are declared separately in the Transaction group of the response section.
	 */
	public static final DeclaredName MispDelete = new DeclaredName("Delete",
			NameSpace.MISP);
	public static final DeclaredName MispInsert = new DeclaredName("Insert",
			NameSpace.MISP);

	/*------------------
	 * MISPサービス固有 Query用のパラメータ
	 ------------------*/
	// エレメント名
	public static final DeclaredName MispQuery = new DeclaredName("Query",
			NameSpace.MISP);

	public static final DeclaredName MispFilter = new DeclaredName("Filter",
			NameSpace.MISP);

	public static final DeclaredName MispName = new DeclaredName("Name",
			NameSpace.MISP);
	public static final DeclaredName MispValue = new DeclaredName("Value",
			NameSpace.MISP);
	/**
	 * One Name and Value pair of an Update.
	 */
	public static final DeclaredName MispProperty = new DeclaredName("Property",
			NameSpace.MISP);

	public static final DeclaredName MispPropertyName = new DeclaredName(
			"PropertyName", NameSpace.MISP);
	public static final DeclaredName MispLiteral = new DeclaredName("Literal",
			NameSpace.MISP);
	public static final DeclaredName MispFunction = new DeclaredName(
			"Function", NameSpace.MISP);
	/**
	 * True and False are capitalized MISP element names, distinct from the lower-case value true
	 * in MispAttrIndexed_True, which has no namespace.
	 */
	public static final DeclaredName MispFilterTrue = new DeclaredName("True",
			NameSpace.MISP);
	public static final DeclaredName MispFilterFalse = new DeclaredName("False",
			NameSpace.MISP);

	public static final DeclaredName MispFilterAnd = new DeclaredName("And",
			NameSpace.MISP);
	public static final DeclaredName MispFilterOr = new DeclaredName("Or",
			NameSpace.MISP);
	public static final DeclaredName MispFilterNot = new DeclaredName("Not",
			NameSpace.MISP);

	/**
	 * The comparison element names keep full spellings such as PropertyIsLessThanOrEqualTo, which
	 * must match case for case.
	 */
	public static final DeclaredName MispFilterPropertyIsEqualTo = new DeclaredName(
			"PropertyIsEqualTo", NameSpace.MISP);
	public static final DeclaredName MispFilterPropertyIsLessThan = new DeclaredName(
			"PropertyIsLessThan", NameSpace.MISP);
	public static final DeclaredName MispFilterPropertyIsGreaterThan = new DeclaredName(
			"PropertyIsGreaterThan", NameSpace.MISP);
	public static final DeclaredName MispFilterPropertyIsLessThanOrEqualTo = new DeclaredName(
			"PropertyIsLessThanOrEqualTo", NameSpace.MISP);
	public static final DeclaredName MispFilterPropertyIsGreaterThanOrEqualTo = new DeclaredName(
			"PropertyIsGreaterThanOrEqualTo", NameSpace.MISP);
	public static final DeclaredName MispFilterPropertyIsLike = new DeclaredName(
			"PropertyIsLike", NameSpace.MISP);
	public static final DeclaredName MispFilterPropertyIsNull = new DeclaredName(
			"PropertyIsNull", NameSpace.MISP);

	/**
	 * BBOX and BBox below differ only in letter case. XML names are case-sensitive, so they are
	 * two distinct names, each with its own constant.
	 */
	public static final DeclaredName MispFilterBBOX = new DeclaredName("BBOX",
			NameSpace.MISP);

	public static final DeclaredName MispFilterBBox = new DeclaredName("BBox",
			NameSpace.MISP);
	public static final DeclaredName MispFilterContains = new DeclaredName(
			"Contains", NameSpace.MISP);
	public static final DeclaredName MispFilterCrosses = new DeclaredName(
			"Crosses", NameSpace.MISP);
	public static final DeclaredName MispFilterDisjoint = new DeclaredName(
			"Disjoint", NameSpace.MISP);
	public static final DeclaredName MispFilterEquals = new DeclaredName(
			"Equals", NameSpace.MISP);
	public static final DeclaredName MispFilterIntersects = new DeclaredName(
			"Intersects", NameSpace.MISP);
	public static final DeclaredName MispFilterOverlaps = new DeclaredName(
			"Overlaps", NameSpace.MISP);
	public static final DeclaredName MispFilterTouches = new DeclaredName(
			"Touches", NameSpace.MISP);
	public static final DeclaredName MispFilterWithin = new DeclaredName(
			"Within", NameSpace.MISP);

	public static final DeclaredName MispSortBy = new DeclaredName("SortBy",
			NameSpace.MISP);
	public static final DeclaredName MispSortProperty = new DeclaredName(
			"SortProperty", NameSpace.MISP);

	/*------------------
	 * MISPサービス固有 Response
	 ------------------*/
	public static final DeclaredName MispResponseStatus = new DeclaredName(
			"ResponseStatus", NameSpace.MISP);
	/**
	 * Message here and MispErrorMessage below hold the same local name and namespace in separate
	 * instances.
	 */
	public static final DeclaredName MispElapsedTime = new DeclaredName(
			"ElapsedTime", NameSpace.MISP);
	public static final DeclaredName MispMostRecentTransactionID = new DeclaredName(
			"MostRecentTransactionID", NameSpace.MISP);
	public static final DeclaredName MispTransactionID = new DeclaredName(
			"TransactionID", NameSpace.MISP);
	public static final DeclaredName MispMessage = new DeclaredName("Message",
			NameSpace.MISP);

	// Transaction
	public static final DeclaredName MispInsertCount = new DeclaredName(
			"InsertCount", NameSpace.MISP);
	public static final DeclaredName MispUpdateCount = new DeclaredName(
			"UpdateCount", NameSpace.MISP);
	public static final DeclaredName MispDeleteCount = new DeclaredName(
			"DeleteCount", NameSpace.MISP);
	/**
	 * Status is a MISP element, while SUCCESS and FAILURE below are upper-case bare values with a
	 * null namespace.
	 */
	public static final DeclaredName MispStatus = new DeclaredName("Status",
			NameSpace.MISP);
	public static final DeclaredName MispStatus_Success = new DeclaredName(
			"SUCCESS", null);
	public static final DeclaredName MispStatus_Failure = new DeclaredName(
			"FAILURE", null);

	// Query
	public static final DeclaredName MispFeatureCollection = new DeclaredName(
			"FeatureCollection", NameSpace.MISP);
	public static final DeclaredName MispFeatureCount = new DeclaredName(
			"FeatureCount", NameSpace.MISP);
	/**
	 * BoundedBy is a capitalized MISP element. The lower-case boundedBy declared among the query
	 * values further down has no namespace and is a separate constant.
	 */
	public static final DeclaredName MispBoundedBy = new DeclaredName(
			"BoundedBy", NameSpace.MISP);

	// エラー
	public static final DeclaredName MispError = new DeclaredName("Error",
			NameSpace.MISP);
	/**
	 * The field names carry an Error prefix, but the local names TypeName, Message and StackTrace
	 * do not.
	 */
	public static final DeclaredName MispErrorTypeName = new DeclaredName(
			"TypeName", NameSpace.MISP);
	public static final DeclaredName MispErrorMessage = new DeclaredName(
			"Message", NameSpace.MISP);
	public static final DeclaredName MispErrorStackTrace = new DeclaredName(
			"StackTrace", NameSpace.MISP);

	/*------------------
	 * MISPサービス固有 属性
	 ------------------*/
	public static final DeclaredName MispAttrId = new DeclaredName("id",
			NameSpace.MISP);
	/**
	 * typeName and mode are attribute names built in the MISP namespace, unlike the unqualified
	 * query attributes that follow.
	 */
	public static final DeclaredName MispAttrTypeName = new DeclaredName(
			"typeName", NameSpace.MISP);
	public static final DeclaredName MispAttrMode = new DeclaredName("mode",
			NameSpace.MISP);
	public static final DeclaredName MispAttrMode_Preserve = new DeclaredName(
			"preserve", null);

	/**
	 * This mode has a null namespace, while MispAttrMode above has the same local name in the MISP
	 * namespace, so only the namespace separates them.
	 */
	public static final DeclaredName MispAttrQueryMode = new DeclaredName(
			"mode", null);
	public static final DeclaredName MispAttrQueryProp = new DeclaredName(
			"property", null);
	/**
	 * features, count and boundedBy are bare values with a null namespace whose field names extend
	 * that of the query mode attribute.
	 */
	public static final DeclaredName MispAttrQueryMode_Features = new DeclaredName(
			"features", null);
	public static final DeclaredName MispAttrQueryMode_Count = new DeclaredName(
			"count", null);
	public static final DeclaredName MispAttrQueryMode_BoundedBy = new DeclaredName(
			"boundedBy", null);
	/**
	 * limit, maxFeatures, startPosition and modifyFlag are attribute names with a null namespace,
	 * so they carry only their local names.
	 */
	public static final DeclaredName MispAttrQueryLimit = new DeclaredName(
			"limit", null);
	public static final DeclaredName MispAttrMaxFeatures = new DeclaredName(
			"maxFeatures", null);
	public static final DeclaredName MispAttrStartPosition = new DeclaredName(
			"startPosition", null);
	public static final DeclaredName MispAttrQueryModifyFlag = new DeclaredName(
			"modifyFlag", null);

} // End of class
