/*
 * Holds one generated attribute resource id as a mutable static int field.
 */
package androidx.recyclerview;

public abstract class R$attr {
    public static int recyclerViewStyle = 2130969322;
}
