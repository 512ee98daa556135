package com.ixdatix.Presentity.extensions;

public abstract class DataTypeExtensionsKt {
    public static final int toInt(boolean $this$toInt) {
        return !$this$toInt ? 0 : 1;
    }

    /**
     * Maps to Android visibility values: 8 is View.GONE and 0 is View.VISIBLE.
     */
    public static final int goneWhenFalse(boolean $this$goneWhenFalse) {
        return !$this$goneWhenFalse ? 8 : 0;
    }

    /**
     * 4 is View.INVISIBLE, so the view keeps its layout space.
     */
    public static final int invisibleWhenFalse(boolean $this$invisibleWhenFalse) {
        return !$this$invisibleWhenFalse ? 4 : 0;
    }
}
