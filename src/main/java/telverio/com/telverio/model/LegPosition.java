/*
 * Plain holder for a leg type string and a top-or-bottom flag, with no validation; they start as
 * null and false.
 */
package telverio.com.telverio.model;

public class LegPosition {

    private String legType;
    private boolean topBottom;

    public String getLegType() {
        return legType;
    }

    public void setLegType(String legType) {
        this.legType = legType;
    }

    public boolean isTopBottom() {
        return topBottom;
    }

    public void setTopBottom(boolean topBottom) {
        this.topBottom = topBottom;
    }
}
