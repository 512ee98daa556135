/*
 * Mutable record of one voicemail history event, with empty defaults.
 */
package com.ixdatix.Presentity.voicemail

class VoicemailHistoryInfo(
  var userId: Int = 0,
  var name: String = "",
  var utc: String = "",
  var shortDate: String = "",
  var eventId: Int = 0
) {
  companion object {
  }
}
