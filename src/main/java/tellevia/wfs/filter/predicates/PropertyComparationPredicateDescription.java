/*
 * Builds an SQL comparison from a property comparison filter: a property name compared with a
 * literal by =, <, >, <= or >=, or tested with IS NULL. The static operatorMap gives, for each
 * filter local name, the SQL operator and the number of child elements the filter must have. The
 * constructor looks up that pair, then parsePropertyComparation resolves the column, converts the
 * literal with convertValueToSQL according to the column's SQL type, and quotes it. The comparison
 * is done entirely in SQL, so detailedCheck accepts every feature it is given.
 */
package tellevia.wfs.filter.predicates;

import tellevia.geometry.TransformationContext;
import tellevia.sql.SQLDataType;
import tellevia.sql.SQLDataTypeConstant;
import tellevia.sql.SQLTimeFormatConverter;
import tellevia.sql.TableColumnDefinition;
import tellevia.storage_manager.StorageManager;
import tellevia.storage_manager.type_definition.TypeDefinition;
import tellevia.storage_manager.type_definition.TypeException;
import tellevia.storage_manager.type_definition.TypeName;
import tellevia.util.ISO8601DateFormat;
import tellevia.util.LogWriter;
import tellevia.util.Pair;
import tellevia.wfs.filter.PredicateDescription;
import tellevia.wfs.filter.PropertyPathConverter;
import tellevia.xml.Lexicon;
import tellevia.xml.util.ElementUtil;
import tellevia.xml.util.XMLParseErrorException;

import java.text.ParsePosition;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PropertyComparationPredicateDescription extends PredicateDescription {

  /** SQL比較演算子 */
  private String sqlOperator;
  
  /** SQL式 */
  private String sqlExpression;
  
  /** プロパティのXPath */
  private String propertyXPath;
  
  /** proeprtyXPathの基点要素 */
  private Element xpathContext;
  
  /** 値の文字列 */
  private String value;
  
  /** 比較演算子ペアの表 */
  private static Map<String, Pair<String, Integer>> operatorMap =
    new HashMap<String, Pair<String, Integer>> ();
  
  /** 比較演算子の表 */
  static {
    operatorMap.put(
        Lexicon.MispFilterPropertyIsEqualTo.getUniversalName().getLocalName(),
        new Pair<String, Integer>("=", 2));
    operatorMap.put(
        Lexicon.MispFilterPropertyIsLessThan.getUniversalName().getLocalName(),
        new Pair<String, Integer>("<", 2));
    operatorMap.put(
        Lexicon.MispFilterPropertyIsGreaterThan.getUniversalName().getLocalName(),
        new Pair<String, Integer>(">", 2));
    operatorMap.put(
        Lexicon.MispFilterPropertyIsLessThanOrEqualTo.getUniversalName().getLocalName(),
        new Pair<String, Integer>("<=", 2));
    operatorMap.put(
        Lexicon.MispFilterPropertyIsGreaterThanOrEqualTo.getUniversalName().getLocalName(),
        new Pair<String, Integer>(">=", 2));
    operatorMap.put(
        Lexicon.MispFilterPropertyIsNull.getUniversalName().getLocalName(),
        new Pair<String, Integer>("IS NULL", 1));
  }
  
  /**
   * 属性の比較で規定されているPredicateであるかを調べるメソッド
   * @param localName PredecateNameのLocalName
   * @return true の場合は．有効なPredicateNameであることを意味します．
   */
  public static boolean isAcceptablePredicate(String localName) {
    return(operatorMap.containsKey(localName));
  }
  
  /** 属性の比較演算(PropertyComparationPredicateの内部表現を生成する
   * @param comparePredicateElement 比較演算を表す XML 要素
   * @param typeName フィーチャタイプ名
   * @param type フィーチャタイプ定義
   * @param trans 変換コンテキスト
   * @param storage StorageManager
   * @throws XMLParseErrorException
   */
  public PropertyComparationPredicateDescription(Element comparePredicateElement,
                                                 TypeName typeName,
                                                 TypeDefinition type,
                                                 TransformationContext trans,
                                                 StorageManager storage)
                                    throws XMLParseErrorException {
    super(storage, typeName, type, trans);
    // The lookup uses the local name only, so the filter's namespace is not checked here.
    Pair<String, Integer> entry = operatorMap.get(comparePredicateElement.getLocalName());
    if ( entry == null ) {
      throw new XMLParseErrorException("cannot handle filter \"" +
                                       comparePredicateElement.getLocalName() + "\"");
    }
    this.sqlExpression = parsePropertyComparation(comparePredicateElement, entry);
  }

   /**
   * SQL式を返す
   * @return SQL式
   */
  @Override
  public String getSQLExpression() {
    return this.sqlExpression;
  }
  
  /** 属性値を比較する
   *  PropertyName と 値,属性値 がある場合に，PropertyName と
   *  値,属性値の大小を比較する．
   */
  private String parsePropertyComparation(Element comp,
                                          Pair<String, Integer> entry)
                                throws XMLParseErrorException {
    this.sqlOperator = entry.getFirst();
    int nArgs = entry.getSecond();
    List<Element> childElements = ElementUtil.getChildElements(comp);
    // For example, PropertyIsNull with an extra Literal child has 2 children against the expected
    // 1 and is refused.
    if ( childElements.size() != nArgs ) {
      throw new XMLParseErrorException("filter \"" + comp.getLocalName() + "\"" +
                                       " has invalid number of child elements," +
                                       " expected was " + nArgs);
    }
    Element propertyNameElement = childElements.get(0);
    Element literalElement = null;
    if (nArgs >= 2)
      literalElement = childElements.get(1);
    
    Lexicon.MispPropertyName.matchesOrXmlException(propertyNameElement,
                                                   "in Property Compariton Operator");
    String literalString = null;
    if (nArgs >= 2) {
      Lexicon.MispLiteral.matchesOrXmlException(literalElement,
                                                   "in Property Compariton Operator");
      literalString = ElementUtil.getChildNodesWholeText(literalElement);
    }
    
    String shortXPath;
    try {
      shortXPath = PropertyPathConverter.convertPropertyElementToShortXPath(propertyNameElement,
                                                                                   super.getStorage());
    }
    catch (XMLParseErrorException e) {
      throw e;
    }
    String sqlValueString = null;
    if (nArgs >= 2) {
      // The literal is converted before the transaction-id branch below, so the column's type must
      // be resolvable even when the converted value is not used afterwards.
      sqlValueString = convertValueToSQL(shortXPath, literalString);
    }
    String leftArg = shortXPath;
    String rightArg = null;
    if (nArgs >= 2) {
      // For the transaction id column, the literal is treated as a URI and replaced by a subquery.
      // Every other column is compared against the converted value as a quoted string literal. For
      // example, short path h and literal 10 with PropertyIsLessThan give h < '10', and
      // PropertyIsNull gives h IS NULL.
      if (shortXPath.equals("_transaction_id_") ) {
        rightArg = genSubQueryForTransactionSN(literalString);
      }
      else {
        rightArg = "'" + escapeSQLString(sqlValueString) + "'";
      }
    }
    this.propertyXPath = ElementUtil.getChildNodesWholeText(propertyNameElement);
    this.xpathContext = propertyNameElement;
    this.value = literalString;

    if (nArgs >= 2)
      return leftArg + ' ' + this.sqlOperator + ' ' + rightArg;
    else
      return leftArg + ' ' + this.sqlOperator;
  }

  /** 属性値を検索条件の文字列をSQLの文字列に変更する */
  private String convertValueToSQL(String columnName, String value)
                              throws XMLParseErrorException {
    // The column type comes from the type definition. A single SQL type applies to any property;
    // otherwise the composite columns are searched for one whose name equals the short path, and
    // the first match wins.
    SQLDataType sqlType =
      super.getTypeDefinition().getSingleSQLDataType();
    if ( sqlType == null ) {
      // composite data type
      List<TableColumnDefinition> columns;
      try{
        columns =
          super.getTypeDefinition().getCompositeSQLDataType(super.getStorage(),
                                                            null, null);
      } catch(TypeException e){
        throw new XMLParseErrorException("type definition error", e);
      }
      for (TableColumnDefinition c: columns) {
        if ( c.getColumnName().equals(columnName) ) {
          sqlType = c.getSQLDataType();
          break;
        }
      }
    }
    // Columns not found in the type definition fall back to fixed types for three system columns:
    // integer for the transaction id, and timestamp for the creation and update times. Any other
    // unknown name is a parse error.
    if (sqlType == null) {
      if (columnName.equals("_transaction_id_") )
        sqlType = new SQLDataType("integer", Integer.class);
      else if ( columnName.equals("_create_time_") ||
                columnName.equals("_update_time_") )
        sqlType = SQLDataTypeConstant.TIMESTAMP;
    }
      
    if ( sqlType == null ) {
      LogWriter.qwrite("DEBUG", "columnName [", columnName, "] not found");
  
      throw new XMLParseErrorException("property not found");
    }
    
    // Values for time-family types must parse as ISO 8601 from the start of the string and are
    // rewritten in the SQL time format. All other types pass the literal through unchanged, and
    // the caller quotes it.
    if ( sqlType.isTimeFamilyType() ) {
      ISO8601DateFormat dateParser = new ISO8601DateFormat();
      Date date = dateParser.parse(value, new ParsePosition(0));
      if ( date == null ) {
        throw new XMLParseErrorException("Illegal datetime format: '" + value + "'" +
                                         " It should be yyyy-mm-ddThh:mm:ss.sss" +
                                         "[+/-]HH:MM");
      }
      return SQLTimeFormatConverter.convertDateToString(date);
    } else {
      return value;
    }
  }

  private String genSubQueryForTransactionSN(String uriString) {
    // Looks up the id of the transaction log row whose uri equals the given string, and ifnull
    // turns no match into 0 so the comparison still has a value. For example, uri u gives
    // ifnull((select id from __transaction_log__ where uri='u'),0).
    return "ifnull((select id from __transaction_log__ where uri='" +
           escapeSQLString(uriString) + "'" +
           ")" + "," + "0" + ")";
  }

  /** SQL文字列リテラルに埋め込むため引用符とバックスラッシュをエスケープする */
  private static String escapeSQLString(String s) {
    // A null input is returned as null. Backslashes are doubled before single quotes are doubled,
    // so it's becomes it''s.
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
    // The comparison is fully expressed in the SQL, so every feature that reaches this check is
    // accepted.
    return true;
  }
  
}
