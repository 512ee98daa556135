package com.ixdatix.Presentity.core.time

/**
 * A duration split into whole days, hours, minutes and seconds (see DateHelper.getTimeFromSeconds).
 */
class TimeInterval(val days: Int, val hours: Int, val minutes: Int, val seconds: Int)
