/*
 * Holds a diversion status, its text, a message and flags, and synchronizes every read and write
 * on a monitor supplied by the creator. setState changes status, text and message under one hold
 * of that monitor, so other holders of the monitor see the three change together. Flags are only
 * ever set on their own.
 */
package com.ixdatix.Presentity.telephony

///
/// Diversion state Object
class DiversionStateInfo(lockObject: Any) {

    /**
     * The monitor comes from the constructor, so several objects can be guarded by one shared
     * monitor.
     */
    public val lock   : Any = lockObject;
    public val hvdCode : HvdCode = HvdCode();

    var message : String
        get() { synchronized(lock) { return _message; } }
        set(value) { synchronized(lock) { _message = value; }  }

    var status : Byte
        get() { synchronized(lock) { return _status; } }
        set(value) { synchronized(lock) { _status = value; }  }

    var statusText : String
        get() { synchronized(lock) { return _statusText; } }
        set(value) { synchronized(lock) { _statusText = value; }  }

    var flags  : Int
        get() { synchronized(lock) { return _flags; } }
        set(value) { synchronized(lock) { _flags = value; }  }

    ///
    /// True if diversion is activated
    val  isDiverted : Boolean get() = status == DiversionState.DIVERTED;
    ///
    /// True if diversion status text is present.
    val  hasStatusText : Boolean  get() =  statusText.length > 0;

    private var _flags  : Int = 0;
    private var _status : Byte = DiversionState.UNKNOWN;
    private var _message : String = "";
    private var _statusText : String = "";
    
    ///
    /// Update diversion state information              
    ///
    fun setState(state : Byte, statusText : String, newMessage : String) {
        synchronized(lock) {
            this.status = state;
            this.statusText = statusText;
            this.message = newMessage;
        }
    }
    ///
    /// String representation of divertState
    override
    /**
     * Each property read takes the lock on its own, so the printed fields are not one consistent
     * snapshot unless the caller already holds the lock.
     */
    fun toString() : String {        
        return  "code:'"+hvdCode.toString()+"', state:'"+
                status+"', text: '"+statusText+
                "', message: '" + message+"', flags: '"+flags.toString()+"'";
    }
}
