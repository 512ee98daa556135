/*
 * Holds one generated resource id as a mutable static int field.
 */
package androidx.lifecycle.runtime;

public abstract class R$id {
    public static int view_tree_lifecycle_owner = 2131296996;
}
