/*
 * Base for list entries, each of which reports whether it is a header row.
 */
package com.ixdatix.Presentity.diversion;

public abstract class ListItem {
    public abstract boolean isHeader();
}
