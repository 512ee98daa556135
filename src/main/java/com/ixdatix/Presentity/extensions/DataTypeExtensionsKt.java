package com.ixdatix.Presentity.extensions;

import android.view.View;

public abstract class DataTypeExtensionsKt {
    public static final int toInt(boolean value) {
        return !value ? 0 : 1;
    }

    /**
     * Maps to Android visibility values.
     */
    public static final int goneWhenFalse(boolean value) {
        return !value ? View.GONE : View.VISIBLE;
    }

    /**
     * View.INVISIBLE keeps the view's layout space.
     */
    public static final int invisibleWhenFalse(boolean value) {
        return !value ? View.INVISIBLE : View.VISIBLE;
    }
}
