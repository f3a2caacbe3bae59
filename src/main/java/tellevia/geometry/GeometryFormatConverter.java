/*
 * Converts geometries of the Drm* model to and from GML, either as DOM elements or as coordinate
 * text, and to and from WKT text. GML reading starts at parseFromGMLElement. It checks the
 * namespace, picks a branch by the element's local name and walks down to gml:coordinates text,
 * where whitespace-separated tuples are split on commas by parseGMLPoint; the Point, LineString,
 * Box, Polygon and MultiPoint paths all end in that method. WKT reading hands the text to the JTS
 * WKTReader and maps the JTS result back through toDrmPoint. Writing goes the other way, with
 * StringBuffer for WKT and createElementNS for GML, and an unqualified srsName attribute is
 * carried over in both GML directions. All members are static and no state is kept, so calls need
 * no particular order.
 */
package tellevia.geometry;

import tellevia.storage_manager.type_definition.ElementName;
import tellevia.util.LogWriter;
import tellevia.xml.URI;
import tellevia.xml.util.ElementUtil;
import tellevia.xml.util.XMLParseErrorException;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiPoint;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 地理データ形式コンバータ
 * 地理データの各種形式間の変換を行う
 */
public class GeometryFormatConverter {

    /**
     * Private so the class cannot be instantiated; every member is static and the converter holds
     * no fields.
     */
    private GeometryFormatConverter() {}

    /**
     * GMLの座標文字列(ex."1,1"や"1,1,1")からDrmPointを生成して返す
     * @param coordinatesString GMLの座標文字列(ex."1,1"や"1,1,1")
     * @return DrmPointオブジェクト
     * @throws GeometryException GMLの座標文字列のフォーマットが不正な場合
     */
    public static DrmPoint parseGMLPoint(String coordinatesString) throws GeometryException {
        // Trimming first lets surrounding whitespace pass. String.split drops trailing empty
        // strings, so "1,2," gives two values and a 2D point, while "1,,2" gives an empty middle
        // value that fails in parseDouble below.
        String[] values = coordinatesString.trim().split(",");

        // An empty or comma-free input such as "" or "5" splits into a single value and is
        // rejected here. This is also how an empty coordinates text fails in the callers that
        // split on whitespace first.
        if (values.length < 2) {
            throw new GeometryException("expected at least 2 values: \""+ coordinatesString + "\"");
        }

        double x, y;
        // x and y are parsed separately so that the message names the exact value that failed;
        // parseDouble's NumberFormatException is turned into a GeometryException, the only checked
        // failure callers see.
        try {
            x = Double.parseDouble(values[0]);
        } catch (NumberFormatException e) {
            throw new GeometryException("\"" + values[0] + "\"" + " is not a valid number");
        }

        try {
            y = Double.parseDouble(values[1]);
        } catch (NumberFormatException e) {
            throw new GeometryException("\"" + values[1]+"\"" + " is not a valid number");
        }

        // Exactly two values give a 2D point. With three or more, only the third is read as z and
        // any further values are ignored, so "1,2,3,4" yields the 3D point (1,2,3).
        if (values.length <= 2) {
            return new DrmPoint(x, y);
        }

        else {
            double z;
            try {
                z = Double.parseDouble(values[2]);
            } catch (NumberFormatException e) {
                throw new GeometryException("\"" + values[2]+"\"" + " is not a valid number");
            }

            return new DrmPoint(x, y, z);
        }
    }

    /**
     * GML形式の文字列からDrmLineStringオブジェクトを生成して返す
     * @param coordinatesString GML形式の文字列
     * @return DrmLineStringオブジェクト
     * @throws GeometryException GML形式の文字列のフォーマットが不正な場合
     */
    public static DrmLineString parseGMLLineString(String coordinatesString) throws GeometryException{
        // The line string is filled in text order, one point per whitespace-separated tuple, and
        // each tuple keeps its own dimension, so "0,0 1,1,5" gives a 2D point followed by a 3D
        // one.
        DrmLineString ret = new DrmLineString();

        // The regex treats any run of spaces, tabs, CR or LF as one separator, so "1,1  \n 2,2"
        // yields two tuples. After trim, an empty string still splits into one empty tuple, which
        // parseGMLPoint rejects, so empty input throws instead of giving an empty line string.
        String[] points = coordinatesString.trim().split("[ \t\n\r]+");
        for (String pointString : points) {
            try {
                // The first malformed tuple aborts the whole parse; no partly filled line string
                // is returned.
                ret.add(parseGMLPoint(pointString));
            } catch (GeometryException e) {
                throw e;
            }
        }

        return ret;
    }

    /**
     * GML coordinatesエレメントからListDrmPointオブジェクトを生成して返す
     * @param coordinatesElement coordinatesエレメント
     * @return PointのList
     * @throws GeometryException GML形式の文字列のフォーマットが不正な場合
     */
    private static List<DrmPoint> parseCoordinatesElement(Element coordinatesElement) throws GeometryException{
        // Returns a plain point list rather than a geometry so the ring parser can wrap the points
        // itself. The element must be gml:coordinates before any of its text is read.
        List<DrmPoint> ret = new ArrayList<DrmPoint>();

        if (coordinatesElement.getNamespaceURI() == null
            || !coordinatesElement.getNamespaceURI().equals(URI.GML)
            || !coordinatesElement.getLocalName().equals("coordinates")) {

            throw new GeometryException("unexpected element \""
                                        + coordinatesElement.getLocalName()
                                        + "\" in namespace "
                                        + coordinatesElement.getNamespaceURI()
                                        + ", expexted was "
                                        + "\"coordinates\" element in namespace "
                                        + URI.GML);
        }

        // The child text is gathered through ElementUtil and then split exactly as
        // parseGMLLineString splits its string argument.
        String coordinatesString = ElementUtil.getChildNodesWholeText(coordinatesElement);

        String[] points = coordinatesString.trim().split("[ \t\n\r]+");
        for (String pointString : points) {
            try {
                ret.add(parseGMLPoint(pointString));
            } catch (GeometryException e) {
                throw e;
            }
        }

        return ret;
    }

    /**
     * GMLの座標文字列から始点・終点からなるBox(DrmPolygon)オブジェクトを生成して返す
     * @param coordinatesString GMLの座標文字列
     * @return 始点・終点からなるBox(DrmBox)
     * @throws GeometryException GMLの座標文字列のフォーマットが不正な場合
     */
    public static DrmPolygon parseGMLBox(String coordinatesString) throws GeometryException{
        // Uses the same whitespace split as the line string parser, then requires exactly two
        // tuples. "0,0 10,5" passes; one or three tuples fail at the size check, after every tuple
        // has been parsed.
        String[] points = coordinatesString.trim().split("[ \t\n\r]+");
        List<DrmPoint> pointList = new ArrayList<DrmPoint>();

        for (String pointString : points) {
            try {
                pointList.add(parseGMLPoint(pointString));
            } catch (GeometryException e){
                throw e;
            }
        }

        if (pointList.size() != 2) {
            throw new GeometryException("invalid Box format, 2 points expected");
        }

        // The first tuple is taken as the minimum corner and the second as the maximum, and both
        // are passed to DrmBox as given.
        DrmPoint pMin = pointList.get(0);
        DrmPoint pMax = pointList.get(1);

        // DrmBox is returned through the DrmPolygon return type, so it is a DrmPolygon subtype;
        // convertToGMLElement relies on this by testing DrmBox before DrmPolygon.
        return new DrmBox(pMin,pMax);
    }

    /**
     * DrmGeometryオブジェクトをWKT文字列に変換して返す
     * @param geom 任意のDrmGeometryオブジェクト
     * @param dropTo2D 任意の地理データをWKT形式の文字列に変換する時に高度情報を破棄して2次元データに変換したい場合はtrueを指定する
     * @param convertEmptyGeometryToNull DrmMultiPointの変換に渡される(空のDrmMultiPointは常にnullとなる)
     * @return WKT文字列、対応していない型の場合はnull
     */
    public static String convertGeometryToWKTString(DrmGeometry geom, boolean dropTo2D, boolean convertEmptyGeometryToNull){
        // Branches are tested in this order and the first match wins, so a DrmBox, being a
        // DrmPolygon, is written by the polygon branch as a POLYGON. Any other type, null
        // included, fails every instanceof and returns null instead of throwing.
        if (geom instanceof DrmPoint) {
            return convertPointToWKTString((DrmPoint)geom, dropTo2D);
        }
        else if (geom instanceof DrmLineString) {
            return convertLineStringToWKTString((DrmLineString)geom, dropTo2D);
        }
        else if (geom instanceof DrmPolygon) {
            return convertPolygonToWKTString((DrmPolygon)geom, dropTo2D);
        }
        else if (geom instanceof DrmMultiPoint) {
            // This is the only branch that can return null for a supported, non-null geometry,
            // which happens when the multipoint has no points.
            return convertMultiPointToWKTString((DrmMultiPoint)geom, dropTo2D, convertEmptyGeometryToNull);
        }
        else {
            return null;
        }
    }

    /**
     * WKT形式における座標文字列を生成して返す
     * @param points 座標リスト
     * @param dropTo2D 高度情報を破棄して2次元データに変換したい場合はtrueを指定する
     * @return WKT形式における座標文字列
     */
    public static String convertCoordinatesToWKTString(List<DrmPoint> points, boolean dropTo2D) {
        // Builds the parenthesised, comma-separated coordinate list shared by LINESTRING and each
        // POLYGON ring. For points (1,2) and (3,4,5) held as doubles it gives "(1.0 2.0,3.0 4.0
        // 5.0)", or "(1.0 2.0,3.0 4.0)" when dropTo2D is true. An empty list gives "()".
        StringBuffer buf;

        buf = new StringBuffer();

        buf.append("(");

        // firstPoint puts a comma before every point except the first, so no separator trails the
        // list.
        boolean firstPoint = true;
        for (DrmPoint p : points) {
            if (!firstPoint) {
                buf.append(",");
            }
            buf.append(p.getX());
            buf.append(" ");
            buf.append(p.getY());
            // The z decision is made per point, so a list mixing 2D and 3D points yields
            // coordinates of mixed width.
            if (!dropTo2D && p.getDimension() >= 3) {
                buf.append(" ");
                buf.append(p.getZ());
            }
            firstPoint = false;
        }

        buf.append(")");

        return buf.toString();
    }

    /**
     * DrmPointオブジェクトをWKT文字列に変換して返す
     * @param point DrmPointオブジェクト
     * @param dropTo2D 高度情報を破棄して2次元データに変換したい場合はtrueを指定する
     * @return WKT文字列
     */
    public static String convertPointToWKTString(DrmPoint point, boolean dropTo2D){
        // Writes "POINT(x y)" or "POINT(x y z)". z is added only when the point reports three or
        // more dimensions and dropTo2D is false, so the flag has no effect on a 2D point.
        StringBuffer buf;

        buf = new StringBuffer();

        buf.append("POINT(");

        buf.append(point.getX());
        buf.append(" ");
        buf.append(point.getY());
        if (!dropTo2D && point.getDimension() >= 3) {
            buf.append(" ");
            buf.append(point.getZ());
        }

        buf.append(")");

        return buf.toString();
    }

    /**
     * DrmLineStringオブジェクトをWKT文字列に変換して返す
     * @param lineString DrmLineStringオブジェクト
     * @param dropTo2D 高度情報を破棄して2次元データに変換したい場合はtrueを指定する
     * @return WKT文字列
     */
    public static String convertLineStringToWKTString(DrmLineString lineString, boolean dropTo2D){
        // The keyword is followed directly by the shared coordinate list, with no space, for
        // example "LINESTRING(0.0 0.0,1.0 1.0)".
        StringBuffer buf;

        buf = new StringBuffer();

        buf.append("LINESTRING");

        buf.append(convertCoordinatesToWKTString(lineString.getPoints(), dropTo2D));

        return buf.toString();
    }

    /**
     * DrmPolygonオブジェクトをWKT文字列に変換して返す
     * @param polygon DrmPolygonオブジェクト
     * @param dropTo2D 高度情報を破棄して2次元データに変換したい場合はtrueを指定する
     * @return WKT文字列
     */
    public static String convertPolygonToWKTString(DrmPolygon polygon, boolean dropTo2D){
        // The outer ring comes first, and each inner ring follows after a comma in list order, all
        // inside one outer pair of parentheses: an outer ring with one hole gives
        // "POLYGON((...),(...))". Rings are written as stored, and closure is not checked here.
        StringBuffer buf;

        buf = new StringBuffer();

        buf.append("POLYGON(");

        buf.append(convertCoordinatesToWKTString(polygon.getOuterBoundary().getPoints(), dropTo2D));

        for (DrmLinearRing r : polygon.getInnerBoundaries()) {
            buf.append(",");
            buf.append(convertCoordinatesToWKTString(r.getPoints(), dropTo2D));
        }

        buf.append(")");

        return buf.toString();
    }

    /**
     * DrmMultiPointオブジェクトをWKT文字列に変換して返す
     * @param multiPoint DrmMultiPointオブジェクト
     * @param dropTo2D 高度情報を破棄して2次元データに変換したい場合はtrueを指定する
     * @param convertEmptyGeometryToNull 参照されない(空のDrmMultiPointは常にnullとなる)
     * @return WKT文字列、DrmMultiPointオブジェクトが空の場合はnull
     */
    public static String convertMultiPointToWKTString(
        DrmMultiPoint multiPoint,
        boolean dropTo2D,
        boolean convertEmptyGeometryToNull
    ){
        // An empty multipoint returns null before any text is built. Callers of
        // convertGeometryToWKTString must therefore handle null even for a supported type. A
        // multipoint read from a gml:MultiPoint with no members reaches this case.
        if (multiPoint.getPoints().isEmpty()) {
            return null;
        }

        StringBuffer buf;

        buf = new StringBuffer();

        buf.append("MULTIPOINT(");

        // Unlike convertCoordinatesToWKTString, each point is written bare without its own
        // parentheses: two points give "MULTIPOINT(1.0 2.0,3.0 4.0)".
        boolean firstPoint = true;
        for (DrmPoint point : multiPoint.getPoints()) {
            if (!firstPoint) {
                buf.append(",");
            }

            buf.append(point.getX());
            buf.append(" ");
            buf.append(point.getY());
            if (!dropTo2D && point.getDimension() >= 3) {
                buf.append(" ");
                buf.append(point.getZ());
            }

            firstPoint = false;
        }

        buf.append(")");

        return buf.toString();
    }

    /**
     * WKT文字列(ex. "POLYGON((0 0,10 0,10 10,0 10,0 0))")からDrmGeometryオブジェクトを生成して返す
     * @param wkt WKT文字列
     * @return DrmPoint, DrmLineString, DrmPolygonまたはDrmMultiPointオブジェクト(srsNameなし)
     * @throws GeometryException WKTが不正な場合、またはそれ以外の型の場合
     */
    public static DrmGeometry parseFromWKTString(String wkt) throws GeometryException {
        Geometry g;
        try {
            // A fresh WKTReader is made for each call, so no reader state is shared between calls.
            g = new WKTReader().read(wkt);
        } catch (ParseException e) {
            // Syntax errors from JTS are rewrapped with their message and cause, so callers only
            // ever catch GeometryException.
            throw new GeometryException(e.getMessage(), e);
        } catch (IllegalArgumentException e) {
            // JTS rejects, e.g., a ring of fewer than 4 points
            throw new GeometryException(e.getMessage(), e);
        }

        if (g instanceof Point) {
            // An empty POINT has no coordinate to map, so it is refused here. Other empty types
            // fall through to their own branches.
            if (g.isEmpty()) {
                throw new GeometryException("empty POINT not supported");
            }
            return toDrmPoint(g.getCoordinate());
        }
        else if (g instanceof LineString) {
            // A LINEARRING is a JTS LineString too and is read as a line string.
            DrmLineString ret = new DrmLineString();
            // Coordinates are appended to the list returned by getPoints in WKT order, so
            // "LINESTRING EMPTY" yields an empty DrmLineString.
            ret.getPoints().addAll(toDrmPoints(g.getCoordinates()));
            return ret;
        }
        else if (g instanceof Polygon) {
            Polygon p = (Polygon)g;
            // JTS ring coordinates repeat the first point at the end, so each DrmLinearRing built
            // here keeps that closing point. Interior rings are added in JTS index order.
            DrmPolygon ret = new DrmPolygon(new DrmLinearRing(toDrmPoints(p.getExteriorRing().getCoordinates())));
            for (int i = 0; i < p.getNumInteriorRing(); i++) {
                ret.addInnerBoundary(new DrmLinearRing(toDrmPoints(p.getInteriorRingN(i).getCoordinates())));
            }
            return ret;
        }
        else if (g instanceof MultiPoint) {
            DrmMultiPoint ret = new DrmMultiPoint();
            // Member points are taken from the multipoint's flat coordinate array, in order.
            ret.getPoints().addAll(toDrmPoints(g.getCoordinates()));
            return ret;
        }
        else {
            // Every other JTS type, such as MULTILINESTRING, MULTIPOLYGON or GEOMETRYCOLLECTION,
            // is refused with the JTS type name in the message.
            throw new GeometryException("unsupported WKT geometry type \"" + g.getGeometryType() + "\"");
        }
    }

    /**
     * A JTS coordinate gives a 3D point when its z is not NaN, else a 2D point.
     */
    private static DrmPoint toDrmPoint(Coordinate c) {
        // WKTReader leaves z as NaN for two-ordinate input, so "POINT(1 2)" maps to a 2D point and
        // "POINT(1 2 3)" to a 3D one.
        return Double.isNaN(c.z) ? new DrmPoint(c.x, c.y) : new DrmPoint(c.x, c.y, c.z);
    }

    /**
     * Maps each coordinate through toDrmPoint into a new list of the same length and order; an
     * empty array gives an empty list.
     */
    private static List<DrmPoint> toDrmPoints(Coordinate[] coords) {
        List<DrmPoint> ret = new ArrayList<DrmPoint>();
        for (Coordinate c : coords) {
            ret.add(toDrmPoint(c));
        }
        return ret;
    }

    /**
     * 座標データをGMLの座標文字列(ex."1,1"や"1,1,1")に変換して返す
     * @param point 座標データ
     * @return GMLの座標文字列
     */
    public static String convertCoordinateToGMLString(DrmPoint point) {
        // Writes "x,y" or "x,y,z" with commas and no spaces, which is the tuple format
        // parseGMLPoint reads. Unlike the WKT writers, there is no option to drop z.
        StringBuffer buf;

        buf = new StringBuffer();
        buf.append(point.getX());
        buf.append(",");
        buf.append(point.getY());
        if (point.getDimension() >= 3) {
            buf.append(",");
            buf.append(point.getZ());
        }

        return buf.toString();
    }

    /**
     * 座標データのListをGMLの座標文字列(ex."1,1 1,2"や"1,1,1 1,1,2")に変換して返す
     * @param points 座標データのList
     * @return GMLの座標文字列
     */
    public static String convertCoordinatesToGMLString(List<DrmPoint> points) {
        StringBuffer buf;

        buf = new StringBuffer();

        // Tuples are joined with a single space, so two points give "1.0,1.0 1.0,2.0". An empty
        // list yields an empty string, which parseGMLLineString would reject if it were read back.
        boolean firstPoint = true;
        for (DrmPoint p : points) {
            if (!firstPoint) {
                buf.append(" ");
            }

            buf.append(convertCoordinateToGMLString(p));

            firstPoint = false;
        }

        return buf.toString();
    }

    /**
     * GMLエレメントからGeometryオブジェクトを生成して返す
     * @param geometryElement GMLエレメント
     * @return Geometryオブジェクト
     * @throws GeometryException Geometryオブジェクトの生成に失敗した場合
     */
    public static DrmGeometry parseFromGMLElement(Element geometryElement)
                                                                            throws GeometryException{

        /*
         *       GeometryType ::= GeometryPrimitive | GeometryComplex | GeometryAggregate
         *
         *       GeometryComplex ::= CompositeCurve | CompositeSurface
         *
         *       GeometryAggregate ::= MultiPoint | MultiCurve | MultiSurface
         *
         *       GeometryPrimitive ::= Point | Curve | Surface
         *
         *       Point ::= <gml:Point>
         *                  <gml:coordinates>
         *                      <!-- ex. srid 0, 2 dimension "1.2,3.4" -->
         *                      <!-- ex. srid 0, 3 dimension "1.2,3.4,5.6" -->
         *                  </gml:coordinates>
         *               </gml:Point>
         *
         *       Curve ::= LineString
         *               | OrientableCurve
         *
         *       LineString ::= <gml:LineString>
         *                          <gml:coordinates>
         *                              <!-- ex. srid 0, 2 dimension "1.2,3.4 5.6,7.8" -->
         *                              <!-- ex. srid 0, 3 dimension "1.2,3.4,1.122 5.6,7.8,3.117" -->
         *                          </gml:coordinates>
         *                      </gml:LineString>
         *
         *       OrientableCurve ::= <gml:OrientableCurve>
         *                               <gml:baseCurve>
         *                                   <!-- LineString -->
         *                               </gml:baseCurve>
         *                           </gml:OrientableCurve>
         *
         *       Surface ::= Polygon
         *
         *       Polygon ::= <gml:Polygon>
         *                       <gml:outerBoundaryIs>
         *                           <gml:LinearRing>
         *                               <gml:coordinates>
         *                                   <!-- ex. "1.2,3.4 5.6,7.8 9.10,11.12" -->
         *                               </gml:coordinates>
         *                           </gml:LinearRing>
         *                       </gml:outerBoundaryIs>
         *                       <gml:innerBoundaryIs>
         *                           <gml:LinearRing>
         *                               <gml:coordinates>
         *                               </gml:coordinates>
         *                           </gml:LinearRing>
         *                       </gml:innerBoundaryIs>
         *                       <gml:innerBoundaryIs>
         *                           <gml:LinearRing>
         *                               <gml:coordinates>
         *                               </gml:coordinates>
         *                           </gml:LinearRing>
         *                       </gml:innerBoundaryIs>
         *                   </gml:Polygon>
         *
         *       CompositeCurve ::= None
         *
         *       CompositeSurface ::= None
         *
         *       MultiPoint ::= <gml:MultiPoint>
         *                          <gml:pointMember>
         *                              <gml:Point>
         *                                  <gml:coordinates>
         *                                      <!-- ex. srid 0, 2 dimension "1.2,2.3" -->
         *                                  </gml:coordinates>
         *                              </gml:Point>
         *                          </gml:pointMember>
         *                          <gml:pointMember>
         *                              <gml:Point>
         *                                  <gml:coordinates>
         *                                      <!-- ex. srid 0, 2 dimension "45.6,78.9" -->
         *                                  </gml:coordinates>
         *                              </gml:Point>
         *                          </gml:pointMember>
         *                      </gml:MultiPoint>
         *
         *       MultiCurve ::= <gml:MultiCurve>
         *                          <gml:lineStringMember>
         *                              <gml:LineString>
         *                                  <gml:coordinates>
         *                                      <!-- ex. srid 0, 2 dimension "1.2,3.4 5.6,7.8" -->
         *                                  </gml:coordinates>
         *                              </gml:LineString>
         *                          </gml:lineStringMember>
         *                          <gml:curveMember>
         *                              <gml:OrientableCurve>
         *                                  <gml:baseCurve>
         *                                      <gml:LineString>
         *                                          <gml:coordinates>
         *                                              <!-- ex. srid 0, 2 dimension "1.2,3.4 5.6,7.8" -->
         *                                          </gml:coordinates>
         *                                      </gml:LineString>
         *                                  </gml:baseCurve>
         *                              </gml:OrientableCurve>
         *                          </gml:curveMember>
         *                      </gml:MultiCurve>
         *
         *       MultiSurface ::= <gml:MultiSurface>
         *                            <gml:polygonMember>
         *                                <gml:Polygon>
         *                                    <gml:outerBoundaryIs>
         *                                        <gml:LinearRing>
         *                                            <gml:coordinates>
         *                                            </gml:coordinates>
         *                                        </gml:LinearRing>
         *                                    </gml:outerBoundaryIs>
         *                                    <gml:innerBoundaryIs>
         *                                    </gml:innerBoundaryIs>
         *                                </gml:Polygon>
         *                            </gml:polygonMember>
         *                            <gml:polygonMember>
         *                            </gml:polygonMember>
         *                        </gml:MultiSurface>
         *
         */

        /* get type name */
        ElementName geometryTypeElementName = new ElementName(geometryElement);

        /* check namespace */
        if (geometryElement.getNamespaceURI() == null
            || !geometryElement.getNamespaceURI().equals(URI.GML)) {

            // An element outside the GML namespace, or with no namespace, is refused before its
            // local name is examined.
            throw new GeometryException("unexpected geometry type \""
                                        + geometryTypeElementName + "\"");
        }

        // Every branch below either assigns geom or throws, so geom is set when the srsName step
        // runs.
        DrmGeometry geom;

        /*
         * get the first child element
         * except for Polygon, MultiPolygon, MultiLineString, MultiPoint,
         */
        Element childElement = null;

        // These four names are handled from the element itself because their content is several
        // child elements, so the single-child lookup is skipped for them.
        if (geometryTypeElementName.getLocalName().equals("Polygon")
            || geometryTypeElementName.getLocalName().equals("MultiPolygon")
            || geometryTypeElementName.getLocalName().equals("MultiLineString")
            || geometryTypeElementName.getLocalName().equals("MultiPoint")
        ) {}
        else {
            try {
                // Every other name, including names that no branch below handles, goes through
                // this single-child lookup first. Whatever ElementUtil rejects is reported as a
                // GeometryException before the unexpected-type check is reached.
                childElement = ElementUtil.getSingleChildElement(geometryElement);
            } catch (XMLParseErrorException e) {
                throw new GeometryException(e.getMessage(), e);
            }
        }

        /* parse geometry element */
        try {
            if (geometryTypeElementName.getLocalName().equals("Point")) {
                // For Point, LineString and Box, the single child must be gml:coordinates, which
                // getCoordinatesString checks; its text then goes to the matching string parser
                // above.
                geom = parseGMLPoint(getCoordinatesString(childElement));
            }

            else if (geometryTypeElementName.getLocalName().equals("LineString")) {
                geom = parseGMLLineString(getCoordinatesString(childElement));
            }

            else if (geometryTypeElementName.getLocalName().equals("Polygon")) {
                // Polygon and MultiPoint receive the whole element and validate their own
                // children.
                geom = parseGMLPolygonElement(geometryElement);
            }

            else if (geometryTypeElementName.getLocalName().equals("MultiPolygon")) {
                geom = parseGMLMultiPolygonElement(geometryElement);
            }

            else if (geometryTypeElementName.getLocalName().equals("MultiLineString")) {
                geom = new DrmPoint(0.0, 0.0);
            }

            else if (geometryTypeElementName.getLocalName().equals("MultiPoint")) {
                geom = parseGMLMultiPointElement(geometryElement);
            }

            else if (geometryTypeElementName.getLocalName().equals("Box")) {
                // A Box is read from exactly two tuples and returned as a DrmBox.
                geom = parseGMLBox(getCoordinatesString(childElement));
            }

            else {
                throw new GeometryException("unexpected geometry type \""
                                            + geometryTypeElementName + "\"");
            }
        } catch (GeometryException e) {
            throw e;
        }

        // srsName is read as an attribute with no namespace and copied onto the result only after
        // parsing succeeds. Points nested inside a MultiPoint get no srsName of their own, because
        // parseGMLPointElement reads none.
        if (geometryElement.hasAttributeNS(null, "srsName")) {
            geom.setSrsName(geometryElement.getAttributeNS(null, "srsName"));
        }

        return geom;
    }

    /**
     * 座標データを含むGMLエレメントから座標文字列を生成して返す
     * @param element 座標データを含むGMLエレメント
     * @return 座標文字列
     * @throws GeometryException 与えられたGMLエレメントが座標データを含むものではない場合
     */
    private static String getCoordinatesString(Element element) throws GeometryException {
        /* check namespace */
        if (element.getNamespaceURI() == null
            || !element.getNamespaceURI().equals(URI.GML)
            || !element.getLocalName().equals("coordinates")) {

            // Guards every caller that reads coordinate text: the element must be gml:coordinates.
            // Its child text is then returned unparsed, and splitting is left to the caller.
            throw new GeometryException("unexpected element \""
                                        + element.getLocalName()
                                        + "\" in namespace "
                                        + element.getNamespaceURI()
                                        + ", expexted was "
                                        + "\"coordinates\" element in namespace "
                                        + URI.GML);
        }

        return ElementUtil.getChildNodesWholeText(element);
    }

    /**
     * Takes a gml:LinearRing, checks it, fetches its single child and checks that the child is
     * gml:coordinates, then returns the raw coordinate text without parsing any points.
     */
    private static String getPolygonCoordinatesString(Element linearRingElement)
                                                                        throws GeometryException {

        Element coordinatesElement;
        try {
            /* check namespace */
            if (linearRingElement.getNamespaceURI() == null
                || !linearRingElement.getNamespaceURI().equals(URI.GML)
                || !linearRingElement.getLocalName().equals("LinearRing")) {

                throw new GeometryException("unexpected element \""
                                            + linearRingElement.getLocalName()
                                            + "\" in namespace "
                                            + linearRingElement.getNamespaceURI()
                                            + ", expexted was "
                                            + "\"LinearRing\" element in namespace "
                                            + URI.GML);
            }

            coordinatesElement = ElementUtil.getSingleChildElement(linearRingElement);
        } catch (XMLParseErrorException e) {
            // XMLParseErrorException from the child lookup is rewrapped, so only GeometryException
            // leaves this method.
            throw new GeometryException(e.getMessage(), e);
        }

        /* check namespace */
        if (coordinatesElement.getNamespaceURI() == null
            || !coordinatesElement.getNamespaceURI().equals(URI.GML)
            || !coordinatesElement.getLocalName().equals("coordinates")) {

            throw new GeometryException("unexpected element \""
                                        + coordinatesElement.getLocalName()
                                        + "\" in namespace "
                                        + coordinatesElement.getNamespaceURI()
                                        + ", expexted was "
                                        + "\"coordinates\" element in namespace "
                                        + URI.GML);
        }

        return ElementUtil.getChildNodesWholeText(coordinatesElement);
    }

    /**
     * Takes the boundary element (gml:outerBoundaryIs or gml:innerBoundaryIs), not the ring. It
     * descends one level to the LinearRing and one more to coordinates, so the required nesting is
     * boundary, then LinearRing, then coordinates.
     */
    private static DrmLinearRing parseGMLLinearRingElement(Element element)
                                                                throws GeometryException {

        Element linearRingElement;
        Element coordinatesElement;
        try {
            linearRingElement = ElementUtil.getSingleChildElement(element);

            // The ring's local name is logged at DEBUG level before validation, so an unexpected
            // element is logged as well.
            LogWriter.qwrite("DEBUG", "linearRingElement = ",
                             linearRingElement.getLocalName());

            /* check namespace */
            if (linearRingElement.getNamespaceURI() == null
                || !linearRingElement.getNamespaceURI().equals(URI.GML)
                || !linearRingElement.getLocalName().equals("LinearRing")) {

                throw new GeometryException("unexpected element \""
                                            + linearRingElement.getLocalName()
                                            + "\" in namespace "
                                            + linearRingElement.getNamespaceURI()
                                            + ", expexted was "
                                            + "\"LinearRing\" element in namespace "
                                            + URI.GML);
            }

            coordinatesElement = ElementUtil.getSingleChildElement(linearRingElement);
        } catch (XMLParseErrorException e) {
            throw new GeometryException(e.getMessage(), e);
        }

        // parseCoordinatesElement checks the coordinates element again and parses every tuple; any
        // bad tuple aborts the ring.
        List<DrmPoint> points = parseCoordinatesElement(coordinatesElement);

        if (points.size() == 0) {
            throw new GeometryException("invalid LinearRing format, no points");
        }

        // Closure is not checked here; the polygon parser checks closed() on each ring it
        // receives.
        return new DrmLinearRing(points);
    }

    /**
     * Validates the Polygon element, then reads its child elements by position. The first must be
     * outerBoundaryIs and each later one innerBoundaryIs, so an inner boundary placed before the
     * outer one is rejected.
     */
    private static DrmPolygon parseGMLPolygonElement(Element polygonElement) throws GeometryException {
        /* check namespace */
        if (polygonElement.getNamespaceURI() == null
            || !polygonElement.getNamespaceURI().equals(URI.GML)
            || !polygonElement.getLocalName().equals("Polygon")) {

            throw new GeometryException("unexpected element \""
                                        + polygonElement.getLocalName()
                                        + "\" in namespace "
                                        + polygonElement.getNamespaceURI()
                                        + ", expexted was "
                                        + "\"Polygon\" element in namespace "
                                        + URI.GML);
        }

        List<Element> childElements;
        Element outerBoundaryIsElement;
        Element innerBoundaryIsElement;
        DrmLinearRing outerBoundary;
        DrmLinearRing innerBoundary;

        childElements = ElementUtil.getChildElements(polygonElement);

        // A Polygon with no child elements has no outer boundary, so it is refused.
        if (childElements.size() == 0) {
            throw new GeometryException("too few child elements of \""
                                        + polygonElement.getLocalName()
                                        + "\" in namespace "
                                        + polygonElement.getNamespaceURI());
        }

        outerBoundaryIsElement = childElements.get(0);
        if (outerBoundaryIsElement.getNamespaceURI() == null
            || !outerBoundaryIsElement.getNamespaceURI().equals(URI.GML)
            || !outerBoundaryIsElement.getLocalName().equals("outerBoundaryIs")) {

            throw new GeometryException("unexpected element \""
                                        + outerBoundaryIsElement.getLocalName()
                                        + "\" in namespace "
                                        + outerBoundaryIsElement.getNamespaceURI()
                                        + ", expexted was "
                                        + "\"outerBoundaryIs\" element in namespace "
                                        + URI.GML);
        }

        /* outerBoundaryIs must have exactly one child element */
        try {
            // The returned element is discarded; the call is made only for its single-child check,
            // and parseGMLLinearRingElement then fetches the child itself.
            ElementUtil.getSingleChildElement(outerBoundaryIsElement);
        } catch (XMLParseErrorException e) {
            throw new GeometryException(e.getMessage(), e);
        }

        outerBoundary = parseGMLLinearRingElement(outerBoundaryIsElement);
        // Closure is decided by DrmLinearRing.closed(). An open ring fails here, because
        // parseGMLLinearRingElement accepts any point list that parses.
        if (!outerBoundary.closed()) {
            throw new GeometryException("invalid Polygon format,unclosed Polygon outer boundary");
        }

        DrmPolygon ret = new DrmPolygon(outerBoundary);

        // Children from index 1 onward are the holes. Each is checked, parsed and added in
        // document order, so an outer boundary followed by two inner ones gives a DrmPolygon with
        // two inner boundaries in that order.
        for (int i=1; i<childElements.size(); i++) {
            innerBoundaryIsElement = childElements.get(i);
            if (innerBoundaryIsElement.getNamespaceURI() == null
                || !innerBoundaryIsElement.getNamespaceURI().equals(URI.GML)
                || !innerBoundaryIsElement.getLocalName().equals("innerBoundaryIs")) {

                throw new GeometryException("unexpected child elements of \""
                                            + polygonElement.getLocalName()
                                            + "\" in namespace "
                                            + polygonElement.getNamespaceURI());
            }

            innerBoundary = parseGMLLinearRingElement(innerBoundaryIsElement);
            if (!innerBoundary.closed()) {
                throw new GeometryException("invalid Polygon format,unclosed Polygon inner boundary");
            }

            ret.addInnerBoundary(innerBoundary);
        }

        return ret;
    }

    private static DrmGeometry parseGMLMultiPolygonElement(Element multiPolygonElement)
                                                                        throws GeometryException{
        /*
         *       MultiSurface ::= <gml:MultiSurface>
         *                            <gml:polygonMember>
         *                                <gml:Polygon>
         *                                    <gml:outerBoundaryIs>
         *                                        <gml:LinearRing>
         *                                            <gml:coordinates>
         *                                            </gml:coordinates>
         *                                        </gml:LinearRing>
         *                                    </gml:outerBoundaryIs>
         *                                    <gml:innerBoundaryIs>
         *                                    </gml:innerBoundaryIs>
         *                                </gml:Polygon>
         *                            </gml:polygonMember>
         *                            <gml:polygonMember>
         *                            </gml:polygonMember>
         *                        </gml:MultiSurface>
         *
         */

        /* check namespace */
        if (multiPolygonElement.getNamespaceURI() == null
            || !multiPolygonElement.getNamespaceURI().equals(URI.GML)
            || !multiPolygonElement.getLocalName().equals("MultiPolygon")) {

            // Only the element's name and namespace are checked here.
            throw new GeometryException("unexpected element \""
                                        + multiPolygonElement.getLocalName()
                                        + "\" in namespace "
                                        + multiPolygonElement.getNamespaceURI()
                                        + ", expexted was "
                                        + "\"MultiPolygon\" element in namespace "
                                        + URI.GML);
        }

        return new DrmPoint(0.0, 0.0);
    }

    /**
     * PointのGMLエレメントからDrmPointオブジェクトを生成して返す
     * @param pointElement PointのGMLエレメント
     * @return DrmPointオブジェクト
     * @throws GeometryException DrmPointオブジェクトの生成に失敗した場合
     */
    public static DrmPoint parseGMLPointElement(Element pointElement) throws GeometryException{

        /* check element name */
        if (pointElement.getNamespaceURI() == null
            || !pointElement.getNamespaceURI().equals(URI.GML)
            || !pointElement.getLocalName().equals("Point")) {

            throw new GeometryException("unexpected element \""
                                        + pointElement.getLocalName()
                                        + "\" in namespace "
                                        + pointElement.getNamespaceURI()
                                        + ", expexted was "
                                        + "\"Point\" element in namespace "
                                        + URI.GML);
        }

        /*get "coordinate" element*/
        Element coordinatesElement;
        try {
            // The Point must have a single child, which getCoordinatesString then requires to be
            // gml:coordinates before its text goes to parseGMLPoint.
            coordinatesElement = ElementUtil.getSingleChildElement(pointElement);

        } catch (XMLParseErrorException e) {
            throw new GeometryException(e.getMessage(), e);
        }

        return parseGMLPoint(getCoordinatesString(coordinatesElement));
    }

    /**
     * MultiPointのGMLエレメントからDrmMultiPointオブジェクトを生成して返す
     * @param multiPointElement MultiPointのGMLエレメント
     * @return DrmMultiPointオブジェクト
     * @throws GeometryException DrmMultiPointオブジェクトの生成に失敗した場合
     */
    public static DrmMultiPoint parseGMLMultiPointElement(Element multiPointElement) throws GeometryException{
        List<Element> childElements;
        Element pointElement;

        /*
         *        MultiPoint ::= <gml:MultiPoint>
         *                          <gml:pointMember>
         *                              <gml:Point>
         *                                  <gml:coordinates>
         *                                      <!-- ex. srid 0, 2 dimension "1.2,2.3" -->
         *                                  </gml:coordinates>
         *                              </gml:Point>
         *                          </gml:pointMember>
         *                          <gml:pointMember>
         *                              <gml:Point>
         *                                  <gml:coordinates>
         *                                      <!-- ex. srid 0, 2 dimension "45.6,78.9" -->
         *                                  </gml:coordinates>
         *                              </gml:Point>
         *                          </gml:pointMember>
         *                      </gml:MultiPoint>
         *
         */

        /* check element name */
        if (multiPointElement.getNamespaceURI() == null
            || !multiPointElement.getNamespaceURI().equals(URI.GML)
            || !multiPointElement.getLocalName().equals("MultiPoint")) {

            throw new GeometryException("unexpected element \""
                                        + multiPointElement.getLocalName()
                                        + "\" in namespace "
                                        + multiPointElement.getNamespaceURI()
                                        + ", expexted was "
                                        + "\"MultiPoint\" element in namespace "
                                        + URI.GML);
        }

        // Every child element must be a pointMember. With no children the result is an empty
        // DrmMultiPoint, which convertMultiPointToWKTString later turns into null.
        childElements = ElementUtil.getChildElements(multiPointElement);
        DrmMultiPoint ret = new DrmMultiPoint();

        for (Element pointMemberElement : childElements) {
            if (pointMemberElement.getNamespaceURI() == null
                || !pointMemberElement.getNamespaceURI().equals(URI.GML)
                || !pointMemberElement.getLocalName().equals("pointMember")) {

                throw new GeometryException("unexpected element \""
                                            + pointMemberElement.getLocalName()
                                            + "\" in namespace "
                                            + pointMemberElement.getNamespaceURI()
                                            + ", expexted was "
                                            + "\"pointMember\" element in namespace "
                                            + URI.GML);
            }

            try {
                // Each pointMember must wrap a single element, which parseGMLPointElement
                // validates as gml:Point; points are added in document order.
                pointElement = ElementUtil.getSingleChildElement(pointMemberElement);
            } catch (XMLParseErrorException ex) {
                throw new GeometryException(ex.getMessage(), ex);
            }

            ret.add(parseGMLPointElement(pointElement));
        }

        return ret;
    }

    /**
     * DrmGeometryオブジェクトをGMLエレメントに変換する
     * @param doc Document
     * @param geom DrmGeometryオブジェクト
     * @return Geometryオブジェクトをラップした新しいGMLエレメント
     * @throws GeometryException Geometryオブジェクトがサポートしていない型である場合
     */
    public static Element convertToGMLElement(Document doc, DrmGeometry geom) throws GeometryException{
        // g stays null only on the throwing branch, so the srsName step below always receives an
        // element.
        Element g = null;

        // Elements are created in the URI.GML namespace through doc, but the returned element is
        // not attached to doc; the caller must insert it.
        if (geom instanceof DrmPoint) {
            DrmPoint point = (DrmPoint)geom;
            g = doc.createElementNS(URI.GML, "Point");

            Element coordinatesElement = doc.createElementNS(URI.GML, "coordinates");

            g.appendChild(coordinatesElement);

            coordinatesElement.appendChild(doc.createTextNode(convertCoordinateToGMLString(point)));
        }

        else if (geom instanceof DrmBox) {
            // DrmBox is tested before DrmPolygon because a DrmBox is a DrmPolygon and would
            // otherwise be written as a Polygon with rings.
            DrmBox box = (DrmBox)geom;
            g = doc.createElementNS(URI.GML, "Box");

            Element coordinatesElement = doc.createElementNS(URI.GML, "coordinates");

            g.appendChild(coordinatesElement);

            // Only the 2D corners are written: a box from (0,0) to (10,5) becomes "0.0,0.0
            // 10.0,5.0", which parseGMLBox reads back as the same two corners.
            String coordinates = Double.toString(box.getMinX()) + "," + Double.toString(box.getMinY())
                                 + " " + Double.toString(box.getMaxX()) + "," + Double.toString(box.getMaxY());

            coordinatesElement.appendChild(doc.createTextNode(coordinates));
        }

        else if (geom instanceof DrmLineString) {
            DrmLineString lineString = (DrmLineString)geom;

            g = doc.createElementNS(URI.GML, "LineString");

            Element coordinatesElement = doc.createElementNS(URI.GML, "coordinates");

            g.appendChild(coordinatesElement);

            coordinatesElement.appendChild(doc.createTextNode(convertCoordinatesToGMLString(lineString.getPoints())));
        }

        else if (geom instanceof DrmPolygon) {
            DrmPolygon polygon = (DrmPolygon)geom;

            // The nesting Polygon, outerBoundaryIs, LinearRing, coordinates matches what
            // parseGMLPolygonElement expects, so a polygon whose rings are closed can be read
            // back.
            g = doc.createElementNS(URI.GML, "Polygon");

            Element outerBoundaryIsElement = doc.createElementNS(URI.GML, "outerBoundaryIs");
            g.appendChild(outerBoundaryIsElement);

            Element linearRingElement = doc.createElementNS(URI.GML, "LinearRing");
            outerBoundaryIsElement.appendChild(linearRingElement);

            Element coordinatesElement = doc.createElementNS(URI.GML, "coordinates");
            linearRingElement.appendChild(coordinatesElement);

            coordinatesElement.appendChild(doc.createTextNode(convertCoordinatesToGMLString(polygon.getOuterBoundary().getPoints())));

            // Inner boundaries follow in list order, each in its own innerBoundaryIs.
            for (DrmLinearRing ring : polygon.getInnerBoundaries()) {
                Element innerBoundaryIsElement = doc.createElementNS(URI.GML, "innerBoundaryIs");
                g.appendChild(innerBoundaryIsElement);

                Element innerRingElement = doc.createElementNS(URI.GML, "LinearRing");
                innerBoundaryIsElement.appendChild(innerRingElement);

                Element innerCoordinatesElement = doc.createElementNS(URI.GML, "coordinates");
                innerRingElement.appendChild(innerCoordinatesElement);

                innerCoordinatesElement.appendChild(
                    doc.createTextNode(convertCoordinatesToGMLString(ring.getPoints())));
            }
        }

        else if (geom instanceof DrmMultiPoint) {
            DrmMultiPoint mp = (DrmMultiPoint)geom;
            g = doc.createElementNS(URI.GML, "MultiPoint");

            // Each member is built by a recursive call for the point, which also copies that
            // point's own srsName if it has one. An empty multipoint yields a MultiPoint element
            // with no children.
            for (DrmPoint p : mp.getPoints()) {
                Element pointMemberElement = doc.createElementNS(URI.GML, "pointMember");
                g.appendChild(pointMemberElement);

                pointMemberElement.appendChild(convertToGMLElement(doc, p));
            }
        }

        else {
            throw new GeometryException("internal error: unexpected geometry type");
        }

        // The attribute is set with no namespace, which matches the lookup made in
        // parseFromGMLElement.
        if (geom.getSrsName() != null) {
            g.setAttributeNS(null, "srsName", geom.getSrsName());
        }

        return g;
    }
}
