/*
 * Abstract receiver that adds nothing to its processor action status base.
 */
package com.ixdatix.Presentity.processor.receivers;

public abstract class BasicDataChangedReceiver extends ProcessorActionStatusReceiverBase {
}
