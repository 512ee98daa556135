/*
 * Describes a click with an action name, the shown destination and its dialable number.
 */
package com.ixdatix.Presentity.buddies

class ViewClickedEventData(val action:String, val destination:String, val dialableNumber:String)
