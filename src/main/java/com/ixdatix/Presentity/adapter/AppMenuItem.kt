/*
 * Immutable holder for one menu entry's name, type, action, description and priority.
 */
package com.ixdatix.Presentity.adapter

class AppMenuItem(val name: String, val mainMenuItemType: Int, val action: String, val description: String, val priority: Int)
