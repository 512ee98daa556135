/*
 * Runs a task once, interval milliseconds after start, on its own java.util.Timer thread, unless
 * close comes first. The running flag ties start and close together, and hasTimedout reports
 * whether the task was reached.
 */
package com.ixdatix.Presentity.core.timer

import java.io.Closeable
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean

class Timeout(
  private val interval: Long,
  private val task: Runnable
) :
  Closeable {

  private val _timer: Timer = Timer()
  private var _running = AtomicBoolean(false)
  private var _timedout = AtomicBoolean(false)

  val hasTimedout: Boolean
    get() = _timedout.get()

  companion object {
    private const val LOG_TAG = "Timeout"

    fun newTimeout(interval: Long, task: Runnable): Timeout {
      return Timeout(interval, task)
    }
  }

  fun start() {
    try {
      val timerTask = object : TimerTask() {
        override fun run() {
          try {
            // Checked again when the timer fires, so a close that comes before the run stops the
            // task. The timeout flag is set before the task runs.
            if (_running.get()) {
              _timedout.set(true)
              task.run()
            }
          } catch (exception: Exception) {
          }
        }
      }

      // Set before scheduling, so a timer that fires at once still sees it running.
      _running.set(true)
      _timer.schedule(timerTask, interval)
    } catch (exception: Exception) {
    }
  }

  override fun close() {
    try {
      _running.set(false)
      // A cancelled Timer cannot schedule again, so a start after close throws inside schedule and
      // that exception is swallowed.
      _timer.cancel()
      _timer.purge()
    } catch (exception: Exception) {
    }
  }
}
