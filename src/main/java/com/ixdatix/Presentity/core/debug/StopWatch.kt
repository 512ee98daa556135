/*
 * Keeps timers in a SparseArray keyed by creation order and adds up their run times. Each new
 * timer's id is the array size at creation, so ids run 0, 1, 2 and the iterator can walk them by
 * index from 0 to size-1. interval takes a stopped timer's recorded span but a running timer's
 * time elapsed so far. Every public method locks lockObject, but the iterator takes no lock, so
 * interval and stopAll iterate inside their own synchronized blocks.
 */
package com.ixdatix.Presentity.core.debug

import android.util.SparseArray
import com.ixdatix.Presentity.core.time.Interval

class StopWatch : Iterable<StopWatch.Timer> {
    interface Timer {
        val startTime: Long
        val stopTime: Long
        val timerId: Int
        val interval: Interval
        val isStopped: Boolean
        fun start()
        fun stop()
    }

    /**
     * Starts stopped with zero times. Calling start again resets startTime, so only the latest run
     * is measured.
     */
    private inner class TimerImpl constructor(override val timerId: Int) : Timer {
        override var startTime: Long = 0
        override var stopTime: Long = 0
        override var isStopped: Boolean = true
        override fun start() {
            isStopped = false
            startTime = System.currentTimeMillis()
        }

        override fun stop() {
            stopTime = System.currentTimeMillis()
            isStopped = true
        }

        /**
         * stopTime minus startTime, which is meaningful once stopped. StopWatch.interval measures
         * running timers itself.
         */
        override val interval: Interval
            get() = Interval.fromMillis((stopTime - startTime))

        override fun toString(): String {
            return ("Timer with id: " + timerId + " started at: " + startTime +
                    " and stopped at: " + stopTime + " interval: " + interval.totalMilliSeconds + "ms")
        }
    }

    private val _timers = SparseArray<Timer>()
    private val lockObject = Any()

    val interval: Interval
        get() {
            var runTime: Interval = Interval.empty
            synchronized(lockObject) {
                run {
                    var timer: StopWatch.Timer
                    for (timer_loopVariable: StopWatch.Timer in this) {
                        timer = timer_loopVariable
                        // For example, a stopped timer of 200ms plus one started 50ms ago gives
                        // 250ms.
                        runTime = runTime.add(if (timer.isStopped) timer.interval else Interval.fromMillis(System.currentTimeMillis() - timer.startTime))
                    }
                }
            }
            return runTime
        }

    @JvmOverloads
    fun newTimer(start: Boolean = false): Timer {
        synchronized(lockObject) {
            // The id equals the current count, so the third timer gets id 2. Ids stay contiguous
            // only while entries are not removed piecemeal.
            val timerId = _timers.size()
            val timer: Timer = TimerImpl(timerId)
            if (start)
                timer.start()
            _timers.put(timerId, timer)
            return timer
        }
    }

    fun clearAll() {
        synchronized(lockObject) {
            val count = _timers.size()
            for (i in 0 until count) {
                // Deletes keys 0..count-1, which covers every id newTimer assigns. The size then
                // drops to 0, so the next id restarts at 0.
                _timers.delete(i)
            }
        }
    }

    fun stopAll() {
        synchronized(lockObject) {
            val stopWatch = this
            for (timer in stopWatch) {
                // Skips already stopped timers so their stopTime is kept.
                if (!timer.isStopped)
                    timer.stop()
            }
        }
    }

    fun getTimerWithId(id: Int): Timer {
        synchronized(lockObject) {
            return _timers.get(id)
        }
    }

    override fun iterator(): Iterator<Timer> {
        return object : Iterator<Timer> {
            var iteratorIndex: Int = -1

            /**
             * Assumes keys are exactly 0..size-1. next fetches by key, not by position.
             */
            override fun hasNext(): Boolean {
                return (iteratorIndex < _timers.size() - 1)
            }

            override fun next(): Timer {
                ++iteratorIndex
                val currentIndex = iteratorIndex
                return _timers.get(currentIndex)
            }
        }
    }

    override fun toString(): String {
        return "StopWatch ran for a total of " + interval.totalMilliSeconds + "ms"
    }

    companion object {
        /**
         * Each call creates a separate StopWatch, so the returned timer belongs to no other
         * stopwatch.
         */
        fun startNew(): Timer {
            val stopWatch: StopWatch =
                StopWatch()
            return stopWatch.newTimer(true)
        }
    }
}
