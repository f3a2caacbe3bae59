/*
 * Turns a spatial filter element, made of a property name and a GML geometry, into an SQL
 * spatial-function call, and later re-tests each feature returned by that SQL filter in memory
 * with the same spatial relation. The static operator table maps filter names to SQL function
 * names and decides which filters are accepted. The constructor looks up the entry, then
 * parseGeometryPropertyComparation builds the expression that getSQLExpression returns. The parse
 * also stores propertyXPath, xpathContext and geometry, which detailedCheck reads, so
 * detailedCheck works only on a fully constructed instance.
 */
package tellevia.wfs.filter.predicates;

import tellevia.geometry.DrmGeometry;
import tellevia.geometry.GeometryException;
import tellevia.geometry.GeometryFormatConverter;
import tellevia.geometry.TransformationContext;
import tellevia.global_switch.ImplementationSwitches;
import tellevia.storage_manager.StorageManager;
import tellevia.storage_manager.type_definition.TypeDefinition;
import tellevia.storage_manager.type_definition.TypeName;
import tellevia.storage_manager.type_definition.types.GeometryPropertyTypeDefinition;
import tellevia.util.LogWriter;
import tellevia.wfs.filter.PredicateDescription;
import tellevia.wfs.filter.PropertyPathConverter;
import tellevia.xml.DeclaredName;
import tellevia.xml.Lexicon;
import tellevia.xml.util.ElementUtil;
import tellevia.xml.util.XMLFormatConverter;
import tellevia.xml.util.XMLParseErrorException;

import java.util.List;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class GeometryPredicateDescription extends PredicateDescription {

  /** SQL関数名 */
  private String sqlFunction;
  
  /** SQL式 */
  private String sqlExpression;
  
  /** ジオメトリプロパティのXPath */
  public String propertyXPath;
  
  /** XPath評価の基点要素 */
  public Element xpathContext;
  
  /** ジオメトリ */
  public DrmGeometry geometry;
  
  /** 空間演算子エントリ */
  private static DeclaredName.Table<String> operatorTable =
    new DeclaredName.Table<String>();
  
  /** 空間演算子の表 */
  static {
    // The BBOX entries depend on the backend: PostGIS and MySQL each get their own intersection
    // function. For any other backend BBOX has no entry, so isAcceptablePredicate rejects it and
    // the constructor throws.
    switch ( ImplementationSwitches.instance().getBackendDBType() ) {
    case PostGIS:
      operatorTable.put(Lexicon.MispFilterBBOX, "ST_Intersects");
      operatorTable.put(Lexicon.MispFilterBBox, "ST_Intersects");
      break;
    case MySQL:
      operatorTable.put(Lexicon.MispFilterBBOX, "MBRIntersects");
      operatorTable.put(Lexicon.MispFilterBBox, "MBRIntersects");
      break;
    default:
      break;
    }
    
    // These entries are added for every backend, after the backend-specific BBOX entries.
    operatorTable.put(Lexicon.MispFilterContains, "CONTAINS");
    operatorTable.put(Lexicon.MispFilterCrosses, "CROSSES");
    operatorTable.put(Lexicon.MispFilterDisjoint, "DISJOINT");
    operatorTable.put(Lexicon.MispFilterEquals, "EQUALS");
    operatorTable.put(Lexicon.MispFilterIntersects, "INTERSECTS");
    operatorTable.put(Lexicon.MispFilterOverlaps, "OVERLAPS");
    operatorTable.put(Lexicon.MispFilterTouches, "TOUCHES");
    operatorTable.put(Lexicon.MispFilterWithin, "WITHIN");
  }
  
  /** ローカル名で指定された処理系が扱える空間演算子かどうか判断する
   * @param localName 空間演算子名称
   * @return 処理系が扱える空間演算子かどうか
   */
  public static boolean isAcceptablePredicate(String localName) {
    // Answers by local name alone, whereas the constructor looks up the whole element.
    return operatorTable.getEntryByLocalName(localName) != null;
  }
  
  /** 空間引数を持つ比較演算の内部表現を生成する
   * @param element 空間引数の比較演算を表す XML 要素
   * @param typeName フィーチャタイプ名
   * @param type フィーチャタイプ定義
   * @param trans 属性の座標変換を行う変換コンテキスト
   * @param storage StorageManager
   * @throws XMLParseErrorException
   */
  public GeometryPredicateDescription(Element element, TypeName typeName,
                                      TypeDefinition type,
                                      TransformationContext trans,
                                      StorageManager storage)
    throws XMLParseErrorException {
    super(storage, typeName, type, trans);
    
    // An element that has no entry, such as one in another namespace, leaves sqlFunction null and
    // is refused below.
    DeclaredName.Table<String>.Entry entry = operatorTable.getEntry(element);
    // tagName is taken from the table entry; detailedCheck compares it by reference against the
    // Lexicon constants to choose the relation to test.
    this.sqlFunction = entry == null ? null : entry.getValue();
    this.tagName = entry == null ? null : entry.getName();
    if ( this.sqlFunction == null ) {
      throw new XMLParseErrorException("cannot handle filter \"" +
                                       element.getLocalName() + "\"");
    }
    
    // Both the SQL text and the stored filter geometry are produced by this one call, once per
    // filter.
    this.sqlExpression = parseGeometryPropertyComparation(element);
  }

  /**
   * SQL式を返す
   * @return SQL式
   */
  @Override
  public String getSQLExpression() {
    return this.sqlExpression;
  }
  
  /**
   * ジオメトリフィルタをSQL式にする
   * @param comp ジオメトリフィルタを表す XML 要素
   * @return SQL式
   * @throws XMLParseErrorException
   */
  private String parseGeometryPropertyComparation(Element comp)
    throws XMLParseErrorException {
    
    List<Element> childElements = ElementUtil.getChildElements(comp);
    // Exactly two children are required, the property name first and the geometry second. For
    // example, a filter with a property name but no geometry is refused.
    if ( childElements.size() != 2 ) {
      throw new XMLParseErrorException("filter \"" + comp.getLocalName() + "\"" +
                                       " has invalid number of child elements," +
                                       " expected was 2");
    }
    Element propertyNameElement = childElements.get(0);
    Element geometryElement = childElements.get(1);

    Lexicon.MispPropertyName.matchesOrXmlException(propertyNameElement,
                                                   "in GeometryPredicates");     
    // shortXPath, resolved through storage, names the database column. The raw text kept in
    // propertyXPath is used only for the in-memory XPath lookup in detailedCheck, with the
    // property name element as its namespace context.
    String shortXPath = PropertyPathConverter.convertPropertyElementToShortXPath(propertyNameElement,
                                                                                 getStorage()); 
    this.propertyXPath = ElementUtil.getChildNodesWholeText(propertyNameElement);
    this.xpathContext = propertyNameElement;
    
    try {
      // A GeometryException from GML parsing is rethrown as a parse error, so callers only have to
      // handle XMLParseErrorException.
      this.geometry = GeometryFormatConverter.parseFromGMLElement(geometryElement);
    } catch ( GeometryException e ) {
      throw new XMLParseErrorException("geometry parse error", e);
    }
    
    // If there is no WKT text, GeomFromText is given an SQL NULL.
    String wktString = GeometryFormatConverter.convertGeometryToWKTString(this.geometry, true, true);
    String wktLiteral = "NULL";
    // Example: for the WKT text POINT(1 2) the literal becomes 'POINT(1 2)'; any quotes inside the
    // text are doubled by escapeSQLString.
    if ( wktString != null ) {
      wktLiteral = "'" + escapeSQLString(wktString) + "'";
    }
    
    // With the function INTERSECTS, a column c and the literal above, baseSQL is
    // INTERSECTS(c,GeomFromText('POINT(1 2)')).
    String baseSQL = this.sqlFunction + "(" +
    GeometryPropertyTypeDefinition.convertShortXPathToColumnName(shortXPath) +
    ",GeomFromText(" + wktLiteral + ")" + ")";
    String querySQL = baseSQL;
    
    // Only when geometry conversion is enabled and the transformation is Selective is the query
    // narrowed further, to rows whose SRS column equals the target srsName. For example, with SRS
    // column s and srsName N the result is (baseSQL) AND s = 'N'.
    if (ImplementationSwitches.instance().getEnableGeometryConversion()) {
      TransformationContext trans = super.getTransformationContext();
      
      switch (trans.getTransformationType()) {
      case Selective:
        // Selective filtering needs a target system to compare against, so a missing one is a
        // parse error rather than an unrestricted query.
        if ( trans.getTargetCoordinateSystem() == null ) {
          throw new XMLParseErrorException("srsName not specified");
        }
        querySQL = "(" + baseSQL + ") AND " +
        GeometryPropertyTypeDefinition.convertShortXPathToSrsColumnName(shortXPath)
        + " = '" + escapeSQLString(trans.getTargetCoordinateSystem().getSrsName()) + "'";
        LogWriter.qwrite("DEBUG", "Query = [", querySQL, "]");
        break;
      default:
        break;
      }
    }
    
    return querySQL;
  }

  /** SQL文字列リテラルに埋め込むため引用符とバックスラッシュをエスケープする */
  private static String escapeSQLString(String s) {
    // A null input is returned as null. Backslashes are doubled before single quotes are doubled,
    // so a\'b becomes a\\''b.
    if (s == null)
      return null;
    return s.replace("\\", "\\\\").replace("'", "''");
  }

  /**
   * SQLで絞り込めたフィーチャを詳しくチェックする
   * @param feature 絞り込んだ結果得られたフィーチャ
   * @return true = 条件に適合、false = 不適合
   * @exception XMLParseErrorException 判定で問題が生じた
   */
  @Override
  public boolean detailedCheck(Node feature) throws XMLParseErrorException {
    
    boolean result = false;
    
    try {
      // The feature is printed to standard error before it is tested. If printing fails, only the
      // stack trace is written and the check continues.
      XMLFormatConverter.print(feature, System.err);
    } catch ( Exception e ) {
      e.printStackTrace();
    }

    try {
      // The stored XPath is evaluated against the feature, with prefixes resolved through the
      // property name element from the filter. The single child element of the matched property is
      // then parsed as the feature's geometry.
      Element propNode =
        (Element)XPathAPI.selectSingleNode(feature,
                                      this.propertyXPath, this.xpathContext);
      
      Element geoNode = ElementUtil.getSingleChildElement( propNode );
      
      DrmGeometry drmGeo =
        GeometryFormatConverter.parseFromGMLElement( geoNode );
      
      // The feature's geometry is the receiver and the filter geometry the argument, so Contains
      // means the feature contains the filter geometry and Within means the feature lies inside
      // it. BBOX is tested as an intersection, matching the SQL function chosen for it. A tagName
      // that matches none of the branches leaves result false.
      if ( tagName == Lexicon.MispFilterBBOX ||
           tagName == Lexicon.MispFilterBBox ) {
        result = drmGeo.intersects( this.geometry );
      }
      else if ( tagName == Lexicon.MispFilterContains ) {
        result = drmGeo.contains( this.geometry );
      }
      else if ( tagName == Lexicon.MispFilterCrosses ) {
        result = drmGeo.crosses( this.geometry );
      }
      else if ( tagName == Lexicon.MispFilterDisjoint ) {
        result = drmGeo.disjoint( this.geometry );
      }
      else if ( tagName == Lexicon.MispFilterEquals ) {
        result = drmGeo.equals( this.geometry );
      }
      else if ( tagName == Lexicon.MispFilterIntersects ) {
        result = drmGeo.intersects( this.geometry );
      }
      else if ( tagName == Lexicon.MispFilterOverlaps ) {
        result = drmGeo.overlaps( this.geometry );
      }
      else if ( tagName == Lexicon.MispFilterTouches ) {
        result = drmGeo.touches( this.geometry );
      }
      else if ( tagName == Lexicon.MispFilterWithin ) {
        result = drmGeo.within( this.geometry );
      }
      
      return result;
    } catch ( TransformerException ex ) {
      throw new XMLParseErrorException("property '" + this.propertyXPath + "'" +
                                       " is not found in " + feature, ex);
    } catch ( GeometryException ex ) {
      throw new XMLParseErrorException("property '" + this.propertyXPath + "'" +
                                       " is not found in " + feature, ex);
    }      
  }
  

}
