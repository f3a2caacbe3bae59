/*
 * Turns a PropertyIsMax or PropertyIsMin filter into an SQL condition that keeps only features
 * whose property equals the maximum or minimum of that property in the feature type's table. The
 * constructor validates the child elements, resolves the property and an optional grouping
 * property to short paths, gets the table name from the storage manager, and builds the expression
 * that getSQLExpression returns. With a UniqueGroupBy child, the extreme value is taken per group
 * of rows that share the grouping property instead of over the whole table. All filtering happens
 * in SQL, so detailedCheck accepts every feature.
 */
package tellevia.wfs.filter.predicates;

import tellevia.geometry.TransformationContext;
import tellevia.storage_manager.StorageException;
import tellevia.storage_manager.StorageManager;
import tellevia.storage_manager.type_definition.TypeDefinition;
import tellevia.storage_manager.type_definition.TypeName;
import tellevia.wfs.filter.PredicateDescription;
import tellevia.wfs.filter.PropertyPathConverter;
import tellevia.xml.URI;
import tellevia.xml.util.ElementUtil;
import tellevia.xml.util.XMLParseErrorException;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PropertyIsMaxMinPredicateDescription extends PredicateDescription {
  
  /** PropertyIsMaxタグ */
  private static final String PROPERTY_IS_MAX = "PropertyIsMax";
  
  /** PropertyIsMinタグ */
  private static final String PROPERTY_IS_MIN = "PropertyIsMin";
  
  /** PropertyNameタグ */
  private static final String PROPERTY_NAME = "PropertyName";
  
  /** UniqueGroupByタグ */
  private static final String UNIQUE_GROUP_BY = "UniqueGroupBy";
  
  /** SQL式 */
  private String sqlExpression;

  /**
   * PropertyIsMaxもしくはPropertyIsMinかどうかを判定する
   * @param localName PredicateのローカルName
   * @return PropertyIsMaxもしくはPropertyIsMinかどうか
   */
  public static boolean isAcceptablePredicate(String localName) {
    // Matching uses the bare local name; namespaces are checked only on the child elements, in the
    // constructor.
    return(localName.equals(PROPERTY_IS_MAX)
        || localName.equals(PROPERTY_IS_MIN));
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
   * コンストラクタ
   * @param element XMLエレメント
   * @param typeName タイプ名
   * @param type フィーチャタイプ定義
   * @param trans 変換コンテキスト
   * @param storage ストレージマネージャ
   * @throws XMLParseErrorException
   */
  public PropertyIsMaxMinPredicateDescription(Element element, TypeName typeName,
                                              TypeDefinition type,
                                              TransformationContext trans,
                                              StorageManager storage)
                                throws XMLParseErrorException {
    super(storage, typeName, type, trans);
    List<Element> childElements = ElementUtil.getChildElements(element);
    // One child means a PropertyName alone; two mean a PropertyName followed by a UniqueGroupBy.
    // Both must be in the MISP namespace, otherwise the parse error names the unexpected element.
    if (childElements.size() != 1 && childElements.size() != 2) {
      throw new XMLParseErrorException("filter \"" + element.getLocalName() + "\"" +
                                       " has invalid number of child elements," +
                                       " expected was 1 or 2");
    }
    Element propertyNameElement = childElements.get(0);

    Element uniqueGroupByElement = null;
    boolean haveUniqueGroupByElement = false;
  
    if (propertyNameElement.getLocalName().equals(PROPERTY_NAME) &&
        URI.MISP.equals(propertyNameElement.getNamespaceURI()) ) {
      if (childElements.size() == 2) {
        haveUniqueGroupByElement = true;
        uniqueGroupByElement = childElements.get(1);
        if (!uniqueGroupByElement.getLocalName().equals(UNIQUE_GROUP_BY) ||
            !URI.MISP.equals(uniqueGroupByElement.getNamespaceURI()) )
          throw new XMLParseErrorException("unexpected \"" +
                                             uniqueGroupByElement.getLocalName() + "\"" +
                                             " in namespace " + uniqueGroupByElement.getNamespaceURI() +
                                             "," + " expected was \"" + UNIQUE_GROUP_BY +
                                             "\" in namespace " + URI.MISP);
      }
    }
    else {
      throw new XMLParseErrorException("unexpected \"" +
                                         propertyNameElement.getLocalName() + "\"" +
                                         " in namespace " + propertyNameElement.getNamespaceURI() +
                                         "," + " expected was \"" + PROPERTY_NAME +
                                         "\" in namespace " + URI.MISP);
    }
    String propertyXPath = PropertyPathConverter.convertPropertyElementToShortXPath(propertyNameElement,
                                                                                    super.getStorage());
    String func;
    // Any element other than PropertyIsMax gets MIN, which relies on isAcceptablePredicate having
    // admitted only the two names.
    if (element.getLocalName().equals(PROPERTY_IS_MAX))
      func = "MAX";
    else
      func = "MIN";
    String featureTableName;
    try {
      // The storage manager's ID for the type name is used directly as the table name in the
      // subquery, and its StorageException is wrapped as a parse error.
      featureTableName = storage.getUniversalNameID(typeName);
    }
    catch (StorageException e) {
      throw new XMLParseErrorException(e);
    }
    if (haveUniqueGroupByElement) {
      List<Element> uniqChildElements = ElementUtil.getChildElements(uniqueGroupByElement);
      if (uniqChildElements.size() != 1) {
        throw new XMLParseErrorException("element \"" + uniqueGroupByElement.getLocalName() + "\"" +
                                         " has invalid number of child elements," + " expected was 1");
      }
      Element idPropertyNameElement = uniqChildElements.get(0);
      // The empty branch accepts a PropertyName in the MISP namespace; any other element inside
      // UniqueGroupBy is refused.
      if (idPropertyNameElement.getLocalName().equals(PROPERTY_NAME) &&
          URI.MISP.equals(idPropertyNameElement.getNamespaceURI()) ) {
      }        
      else {
        throw new XMLParseErrorException("unexpected \"" +
                                           idPropertyNameElement.getLocalName() + "\"" +
                                           " in namespace " + idPropertyNameElement.getNamespaceURI() +
                                           "," + " expected was \"" + PROPERTY_NAME +
                                           "\" in namespace " + URI.MISP);
      }
      String idPropertyXPath = PropertyPathConverter.convertPropertyElementToShortXPath(idPropertyNameElement,
                                                                                        super.getStorage());
      // The subquery gives its table the alias _s_ and correlates with the outer row through the
      // alias _s, so the outer query must name its feature table _s. For example, property p,
      // group property g, table T and PropertyIsMax give p = (SELECT MAX(_s_.p) FROM T _s_ WHERE
      // _s_.g = _s.g).
      String defaultSetName = "_s";
      String tmpSetName = "_s_";
      this.sqlExpression = propertyXPath + " = " +
                "(SELECT " + func + "(" + tmpSetName + "." + propertyXPath +")" +
                " FROM " + featureTableName + " " + tmpSetName + 
                " WHERE " + tmpSetName + "." + idPropertyXPath + " = "
                          + defaultSetName + "." + idPropertyXPath + ")";
    }
    else {
      // Without grouping, every row is compared against one value for the whole table. For
      // example, PropertyIsMin on p over table T gives p = (SELECT MIN(p) FROM T).
      this.sqlExpression = propertyXPath + " = " +
                "(SELECT " + func + "(" + propertyXPath + ")" +
                " FROM " + featureTableName + ")";
    }
  }

  /**
   * SQLで絞り込めたフィーチャを詳しくチェックする
   * @param feature 絞り込んだ結果得られたフィーチャ
   * @return true = 条件に適合、false = 不適合
   * @exception XMLParseErrorException 判定で問題が生じた
   */
  @Override
  public boolean detailedCheck(Node feature) throws XMLParseErrorException {
    // The SQL subquery already limits results to the extreme values, so no further per-feature
    // check is made.
    return true;
  }

}
