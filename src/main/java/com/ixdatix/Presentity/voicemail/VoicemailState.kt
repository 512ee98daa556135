/*
 * Maps voicemail states between integer codes and text names. fromString matches
 * case-insensitively and turns any unrecognised text into UNKNOW, while toString turns any
 * unlisted code into Unknown.
 */
package com.ixdatix.Presentity.voicemail

object VoicemailState {
    const val NEW=0
    const val OLD=1
    const val DELETED=2
    const val SAVED_AS_NEW=3;
    const val ARCHIVED=4;
    const val UNKNOW=-1;


    fun fromString(state:String):Int{
        return when{
            "old".equals(state,true)->OLD;
            "new".equals(state,true)->NEW;
            "deleted".equals(state,true)->DELETED;
            "SavedAsNew".equals(state,true)->SAVED_AS_NEW;
            "archived".equals(state,true)->ARCHIVED;
            "unknown".equals(state,true)->UNKNOW;
            else->UNKNOW;
        }
    }

    fun toString(state:Int):String{
        // The output matches what fromString accepts: for example, 3 gives SavedAsNew, which
        // fromString maps back to 3.
        return when(state){
            OLD->"Old";
            NEW->"New";
            DELETED->"Deleted";
            SAVED_AS_NEW->"SavedAsNew";
            ARCHIVED->"Archived"
            else->"Unknown";
        }
    }
}
