/*
 * Holds two int constants, each assigned once in a static initializer.
 */
package app.kml;

public abstract class ResIds {
    public static final int listLayout;
    public static final int itemLayout;

    static {
        listLayout = 2131492933;
        itemLayout = 2131492957;
    }
}
