/*
 * Represents the constant filters True and False. The constructor records which one was given and
 * fixes the SQL expression to TRUE or FALSE, and detailedCheck returns that same answer for every
 * feature. isAcceptablePredicate checks only the local name, while the constructor matches the
 * whole element against the Lexicon names and throws for anything else.
 */
package tellevia.wfs.filter.predicates;

import tellevia.geometry.TransformationContext;
import tellevia.storage_manager.StorageManager;
import tellevia.storage_manager.type_definition.TypeDefinition;
import tellevia.storage_manager.type_definition.TypeName;
import tellevia.wfs.filter.PredicateDescription;
import tellevia.xml.Lexicon;
import tellevia.xml.util.XMLParseErrorException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ImmidiateValueBooleanDescription extends PredicateDescription {

  /** SQL式 */
  private String sqlExpression;
  
  /**
   * 即値のブール演算として扱えるPredicateであるかを調べる
   * @param localName PredecateNameのLocalName
   * @return true の場合は．有効なPredicateNameであることを意味します．
   */
  public static boolean isAcceptablePredicate(String localName) {
    // localName must not be null, since equals is called on it directly.
    return( localName.equals(Lexicon.MispFilterTrue.localname) ||
            localName.equals(Lexicon.MispFilterFalse.localname) );
  }
  
  /** 即値のブール演算の内部表現を生成する
   * @param element 即値のブール演算を表す XML 要素
   * @param typeName フィーチャタイプ名
   * @param type フィーチャタイプ定義
   * @param trans 属性の座標変換を行う変換コンテキスト
   * @param storage StorageManager
   * @throws XMLParseErrorException
   */
  public ImmidiateValueBooleanDescription(Element element,
                                          TypeName typeName,
                                          TypeDefinition type,
                                          TransformationContext trans,
                                          StorageManager storage)
                                throws XMLParseErrorException {
    super(storage, typeName, type, trans);
    
    // tagName is stored as the Lexicon constant itself, so that detailedCheck can compare it by
    // reference.
    if ( Lexicon.MispFilterTrue.matches( element ) ) {
      this.tagName = Lexicon.MispFilterTrue;
      this.sqlExpression = "TRUE";
    }
    else if ( Lexicon.MispFilterFalse.matches( element ) ) {
      this.tagName = Lexicon.MispFilterFalse;
      this.sqlExpression = "FALSE";
    }
    else {
      throw new XMLParseErrorException("cannot handle filter \"" + 
                                       element.getTagName() + "\"");
    }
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
   * SQLで絞り込めたフィーチャを詳しくチェックする
   * @param feature 絞り込んだ結果得られたフィーチャ
   * @return true = 条件に適合、false = 不適合
   * @exception XMLParseErrorException 判定で問題が生じた
   */
  @Override
  public boolean detailedCheck(Node feature) throws XMLParseErrorException {
    // Any tagName other than False yields true. Because the constructor only ever sets True or
    // False, the result mirrors the SQL constant.
    if ( tagName == Lexicon.MispFilterFalse ) {
      return false;
    }
    return true;
  }
}
