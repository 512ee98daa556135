/*
 * Maps call states between integer codes and their "CallState..." names. fromString turns a name
 * into a code, toString turns a code back into a name, and fromStateId passes a raw integer
 * through only if it equals one of the declared codes. Input that matches nothing becomes
 * UNSUPPORTED in fromString and fromStateId, and the name "CallStateUnsupported" in toString.
 * Private codes can still be produced and printed through these three functions, but other code
 * can only compare against the public ones.
 */
package com.ixdatix.Presentity.telephony

object CallState {
    /**
     * There are two negative sentinels. UNSUPPORTED is what the converters return for input they
     * do not recognise. UNSPECIFIED is a real state with its own name, and a new Call starts in
     * it.
     */
    const val UNSUPPORTED : Int = -1;
    const val UNSPECIFIED : Int = -2;
    const val IDLE = 0;
    const val OFFERING = 1;
    /**
     * Every code must stay unique across this object. Each converter is a when over these values
     * and the first equal branch wins, so a duplicate would leave the later name unreachable.
     */
    private const val ACCEPTED = 2;
    const val DIALTONE = 3;
    const val DIALING  = 4;
    const val ALERTING = 5;
    private const val BUSY     = 6;
    private const val SPECIAL_INFO = 7;
    const val CONNECTED    = 8;
    private const val PROCEEDING = 9;
    const val ON_HOLD     = 10;
    private const val CONFERENCED = 11;
    private const val ON_HOLD_PENDING_CONFERENCE = 12;
    const val DISCONNECTED = 13;
    const val OFFERED      = 14;
    /**
     * ORIGINATED and QUEUED sit far from the run of codes 0 to 14. Nothing here depends on order
     * or ranges, because only equality with a constant counts.
     */
    private const val ORIGINATED = 1797;
    private const val QUEUED     = 1798; 
    ///
    /// Vendor specific constants    
    private const val ASCOTEL_PARKED  = 1280;
    private const val AVAYA_PARKED    = 1281;
    /**
     * Only exact values match. PARKED and PARKED_END are single codes, so a value between them is
     * not treated as parked; for example, fromStateId(1300) returns UNSUPPORTED.
     */
    private const val PARKED          = 1282;
    private const val PARKED_END      = 1360;

    private const val SPEECH          = 1536;
    private const val RINGING         = 1537;
    private const val HELD            = 1538;
    private const val RECALL          = 1539;
    private const val REMINDER        = 1540;
    private const val ANNOUNCEMENT_IN = 1541;
    private const val ANNOUNCEMENT_OUT = 1542;
    private const val VALID_FEATURE   = 1543;
    private const val INTRUSION       = 1544;

    ///
    /// Parse a string into a call state constant (see above)
    fun fromString(state : String) : Int {        
        // Matching ignores case, so "callstateconnected" returns 8. Any other string, including
        // "CallStateUnsupported", falls to UNSUPPORTED (-1). A new code needs a branch here, in
        // toString and in fromStateId to be handled consistently.
        return when {
            "CallStateIdle".equals(state, true)                 -> IDLE;
            "CallStateOffering".equals(state, true)             -> OFFERING;
            "CallStateAccepted".equals(state, true)             -> ACCEPTED;
            "CallStateDialTone".equals(state, true)             -> DIALTONE;
            "CallStateDialing".equals(state, true)              -> DIALING;                
            "CallStateAlerting".equals(state, true)             -> ALERTING;            
            "CallStateBusy".equals(state, true)                 -> BUSY;            
            "CallStateSpecialInfo".equals(state, true)          -> SPECIAL_INFO;            
            "CallStateConnected".equals(state, true)            -> CONNECTED;
            "CallStateProceeding".equals(state, true)           -> PROCEEDING;
            "CallStateOnHold".equals(state, true)               -> ON_HOLD;
            "CallStateConferenced".equals(state, true)          -> CONFERENCED; 
            "CallStateOnHoldPendingConference".equals(state, true) ->     ON_HOLD_PENDING_CONFERENCE; 
            "CallStateDisconnected".equals(state, true)         ->        DISCONNECTED;
            "CallStateAscotelParked".equals(state,true)         ->        ASCOTEL_PARKED;    
            "CallStateAvayaParked".equals(state,true)           ->        AVAYA_PARKED;      
            "CallStateParked".equals(state,true)                ->        PARKED;            
            "CallStateParkedEnd".equals(state,true)             ->        PARKED_END;        
            "CallStateSpeech".equals(state,true)                ->        SPEECH;            
            "CallStateRinging".equals(state,true)               ->        RINGING;           
            "CallStateHeld".equals(state,true)                  ->        HELD;              
            "CallStateRecall".equals(state,true)                ->        RECALL;            
            "CallStateReminder".equals(state,true)              ->        REMINDER;          
            "CallStateAnnouncementIn".equals(state,true)        ->        ANNOUNCEMENT_IN;   
            "CallStateAnnouncementOut".equals(state,true)       ->        ANNOUNCEMENT_OUT;  
            "CallStateValidFeature".equals(state,true)          ->        VALID_FEATURE;     
            "CallStateIntrusion".equals(state,true)             ->        INTRUSION;         
            "CallStateOriginated".equals(state, true)           ->        ORIGINATED;            
            "CallStateUnspecified".equals(state, true)          ->        UNSPECIFIED;
            "CallStateOffered".equals(state, true)              ->        OFFERED;
            "CallStateQueued".equals(state, true)               ->        QUEUED;     
            else                                                ->        UNSUPPORTED;
        }
    }
    ///
    /// Convert a constants into a string represention
    ///
    fun toString(ecode : Int) : String {
        // Names from here parse back through fromString. For example, toString(3) yields
        // "CallStateDialtone", which still parses back to 3 because fromString compares without
        // case. Any code without a branch, UNSUPPORTED included, prints as "CallStateUnsupported".
        return when(ecode) {
            
            IDLE               ->  "CallStateIdle";
            OFFERING           ->  "CallStateOffering";
            ACCEPTED           ->  "CallStateAccepted";
            DIALTONE           ->  "CallStateDialtone";
            DIALING            ->  "CallStateDialing";
            ALERTING           ->  "CallStateAlerting";
            BUSY               ->  "CallStateBusy";
            SPECIAL_INFO       ->  "CallStateSpecialInfo";
            CONNECTED          ->  "CallStateConnected";
            PROCEEDING         ->  "CallStateProceeding";
            ON_HOLD            ->  "CallStateOnHold";
            CONFERENCED        ->  "CallStateConferenced"; 
            ON_HOLD_PENDING_CONFERENCE -> "CallStateOnHoldPendingConference"; 
            DISCONNECTED       -> "CallStateDisconnected";
            ASCOTEL_PARKED     -> "CallStateAscotelParked";  
            AVAYA_PARKED       -> "CallStateAvayaParked";    
            PARKED             -> "CallStateParked";         
            PARKED_END         -> "CallStateParkedEnd";      
            SPEECH             -> "CallStateSpeech";          
            RINGING            -> "CallStateRinging";        
            HELD               -> "CallStateHeld";           
            RECALL             -> "CallStateRecall";          
            REMINDER           -> "CallStateReminder";       
            ANNOUNCEMENT_IN    -> "CallStateAnnouncementIn"; 
            ANNOUNCEMENT_OUT   -> "CallStateAnnouncementOut";
            VALID_FEATURE      -> "CallStateValidFeature";   
            INTRUSION          -> "CallStateIntrusion";       
            ORIGINATED         -> "CallStateOriginated";
            OFFERED            -> "CallStateOffered";
            QUEUED             -> "CallStateQueued";
            UNSPECIFIED        -> "CallStateUnspecified";
            else               -> "CallStateUnsupported";
        }
    }

    /**
     * Checks an integer received as a state id. A declared code comes back unchanged, so 8 stays
     * CONNECTED, while any other value, such as 15, becomes UNSUPPORTED. UNSUPPORTED itself has no
     * branch, so it reaches else and returns -1 as well.
     */
    fun fromStateId(state : Int) : Int = when(state) {            
        IDLE               ->  IDLE;
        OFFERING           ->  OFFERING;
        ACCEPTED           ->  ACCEPTED;
        DIALTONE           ->  DIALTONE;
        DIALING            ->  DIALING;
        ALERTING           ->  ALERTING;
        BUSY               ->  BUSY;
        SPECIAL_INFO       ->  SPECIAL_INFO;
        CONNECTED          ->  CONNECTED;
        PROCEEDING         ->  PROCEEDING;
        ON_HOLD            ->  ON_HOLD;
        CONFERENCED        ->  CONFERENCED; 
        ON_HOLD_PENDING_CONFERENCE -> ON_HOLD_PENDING_CONFERENCE; 
        DISCONNECTED       -> DISCONNECTED;
        ASCOTEL_PARKED     -> ASCOTEL_PARKED;
        AVAYA_PARKED       -> AVAYA_PARKED;
        PARKED             -> PARKED;
        PARKED_END         -> PARKED_END;
        SPEECH             -> SPEECH;
        RINGING            -> RINGING;
        HELD               -> HELD;
        RECALL             -> RECALL;
        REMINDER           -> REMINDER;
        ANNOUNCEMENT_IN    -> ANNOUNCEMENT_IN;
        ANNOUNCEMENT_OUT   -> ANNOUNCEMENT_OUT;
        VALID_FEATURE      -> VALID_FEATURE;
        INTRUSION          -> INTRUSION;
        ORIGINATED         -> ORIGINATED;
        OFFERED            -> OFFERED;
        QUEUED             -> QUEUED;
        // UNSPECIFIED maps to itself rather than to UNSUPPORTED, so the initial state of a Call
        // survives this check.
        UNSPECIFIED        -> UNSPECIFIED;
        else               -> UNSUPPORTED;
    }
}
