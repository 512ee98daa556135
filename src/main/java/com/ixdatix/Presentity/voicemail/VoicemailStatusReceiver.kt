/*
 * Turns voicemail status broadcasts into calls on a listener given at construction. onReceive
 * builds one MessageStatusEventArgs from the message id and success extras. It then picks the
 * handler by comparing the intent action case-insensitively and calls that single listener method.
 * Actions that match none are ignored. The receiver keeps no state besides the listener.
 */
package com.ixdatix.Presentity.voicemail

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receiver for changes on voicemail status
 */
class VoicemailStatusReceiver(statusListener: OnMessageStatusChanged?) : BroadcastReceiver() {

    private val statusListener: OnMessageStatusChanged?

    init {
        this.statusListener=statusListener
    }

    companion object {}

    override fun onReceive(context: Context, intent: Intent) {
        // With no listener, the intent is not read at all.
        statusListener?: return;
        // Missing extras default to id 0 and success false, and the state starts as UNKNOW.
        val extra_message_status = MessageStatusEventArgs(
            intent.getIntExtra("com.ixdatix.presentity.action.EXTRA_MESSAGE_ID", 0),
            intent.getBooleanExtra("com.ixdatix.presentity.action.EXTRA_MESSAGE_STATUS", false));

        when{
            "com.ixdatix.presentity.action.MESSAGE_FORWARDED".equals(intent.action,true)->{
                // 2 is the value that VoicemailState names DELETED.
                extra_message_status.messageState=2;
                statusListener?.messageForwarded(extra_message_status)
            }

            "action.MESSAGE_REMOVED".equals(intent.action,true)->{
                extra_message_status.messageState=2;
                statusListener?.messageRemoved(extra_message_status)
            }

            "action.voicemail_archive_state_changed".equals(intent.action,true)->{
                // Archive and note events leave the state at UNKNOW.
                statusListener?.messageArchived(extra_message_status)
            }

            "action.NOTE_SAVED".equals(intent.action,true)->{
                statusListener?.noteSaved(extra_message_status)
            }

            "action_MESSAGE_STATE_CHANGED".equals(intent.action,true)->{
                // Only this branch takes the state from the intent, and it falls back to UNKNOW
                // when the extra is absent.
                extra_message_status.messageState=
                    intent.getIntExtra("extra.message_status", VoicemailState.UNKNOW);
                statusListener?.messageStateChanged(extra_message_status )
            }


        }


    }

    /**
     * On message status changed
     *
     */
    interface OnMessageStatusChanged {
        fun messageForwarded(event: MessageStatusEventArgs);
        fun messageRemoved(event: MessageStatusEventArgs);
        fun messageArchived(event: MessageStatusEventArgs);
        fun noteSaved(event: MessageStatusEventArgs);
        /**
         * Occurs after the message state changed.
         *
         * @param  event the value of [MessageStatusEventArgs], which contains the new state.
         *
         */
        fun messageStateChanged(event: MessageStatusEventArgs);

    }


    /**
     * Because this is an inner class, each instance holds a reference to the receiver that built
     * it.
     */
    inner class MessageStatusEventArgs(
        val messageId:Int,
        val success:Boolean=false,
        var messageState:Int=VoicemailState.UNKNOW)

}
