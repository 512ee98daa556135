package com.ixdatix.Presentity.dialer.calllog;

// Thrown, when the call log monitor could not be initialized
public final class MonitorInitializationFailedException extends Exception {}
