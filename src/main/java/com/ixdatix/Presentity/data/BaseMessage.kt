/*
 * Abstract holder of a message's mutable fields, such as id, status, ani, dialable number, length,
 * creation dates, note and transcript, with no behaviour of its own.
 */
package com.ixdatix.Presentity.data

abstract class BaseMessage(
    var id: Int,
    var status: Int,
    var ani: String,
    var dialableNumber: String,
    var length: Int,
    var dateCreated: String,
    var dateCreatedShort: String,
    var note: String,
    var transscript: String,
    var transscriptLcid: Int,
    var historyId: Int
) {
}
