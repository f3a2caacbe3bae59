/*
 * Identifies a spatial coordinate system only by its SRS name, which may be null. equals and
 * hashCode both depend on that name alone, so two separate instances with the same name act as one
 * hash-map key.
 */
package tellevia.geometry;

/**
 * 空間座標系を表すクラス。
 */
public class CoordinateSystem {
    private String srsName;
    
    public CoordinateSystem() {
        srsName = null;
    }

    public CoordinateSystem(String srsName) {
        this.srsName = srsName;
    }

    public String getSrsName() {
        return srsName;
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        }

        if(obj == null) {
            return false;
        }

        if(!(obj instanceof CoordinateSystem)) {
            return false;
        }
        
        CoordinateSystem c = (CoordinateSystem) obj;
        // Two null names compare equal, so all instances built with the no-argument constructor
        // equal each other.
        if(srsName == null) {
            return (c.getSrsName() == null);
        } else {
            return srsName.equals(c.getSrsName());
        }
    }

    @Override
    public int hashCode() {
        if(srsName == null) {
            return 0;
        } else {
            return srsName.hashCode();
        }
    }
}
