/*
 * Refreshes user details in the background. Requests are queued by user id, and a request whose
 * user is already waiting is dropped. At most two tasks on a two-thread pool drain the queue.
 * configure decides the mode: from server version 27 on, each drain takes every waiting request as
 * one UserInfoMultiGet batch; otherwise each request runs alone through BuddyDetailsGet. The
 * counters live in the companion, so all instances share them.
 */
package com.ixdatix.Presentity

import android.content.Intent
import android.util.Log

import com.ixdatix.Presentity.core.configuration.API
import com.ixdatix.Presentity.extensions.clone
import com.ixdatix.Presentity.processor.BuddyDetailsGet
import com.ixdatix.Presentity.processor.ProcessorContext
import com.ixdatix.Presentity.processor.UserInfoMultiGet

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicInteger

class UserUpdater {

    private val executor: ExecutorService = Executors.newFixedThreadPool(2)
    private val waitingRequests = mutableListOf<Request>()
    private var supportsGetMultiUserInfo = false

    private class Request(val userId: Int, val intent: Intent)

    /**
     * Until this runs, batching stays off and every request is processed singly.
     */
    fun configure() {
        this.supportsGetMultiUserInfo = API.getVersionInfo().getVersionNumber() >= 27.0
    }

    fun update(userId: Int, intent: Intent) {
        if (this.executor.isShutdown) {
            return
        }

        if (this.executor.isTerminated) {
            return
        }

        // The earlier intent is kept. Example: while user 5 waits, a second update for user 5
        // returns here without queuing.
        synchronized(this.waitingRequests) {
            for (r in this.waitingRequests) {
                if (r.userId == userId) {
                    return
                }
            }

            this.waitingRequests.add(Request(userId, intent))
        }

        val currentExecutors = activeExecutorsCount.get()
        // With two tasks already counted, the request stays queued and a running task picks it up.
        if (currentExecutors >= 2) {
            return
        }

        try {
            // Counted before the task starts, so a second update right away sees it.
            activeExecutorsCount.incrementAndGet()
            this.executor.execute {
                val id = executorCount.incrementAndGet()
                var counted = true

                try {
                    // Drain the queue: all waiting requests at once when multi-get is supported, otherwise one at a time
                    while (true) {
                        // Example: with users [3, 7, 9] waiting, batching sends all three in one
                        // processAll call; without batching, 3, 7 and 9 each take a pass of the
                        // loop.
                        var requests: List<Request>? = null

                        synchronized(this.waitingRequests) {
                            if (!this.waitingRequests.isEmpty()) {
                                if (this.supportsGetMultiUserInfo) {
                                    requests = this.waitingRequests.clone()
                                    this.waitingRequests.clear()
                                } else {
                                    requests = listOf(this.waitingRequests.get(0))
                                    this.waitingRequests.removeAt(0)
                                }
                            } else {
                                // Released under the lock, so an update queued after this sees the lower count.
                                activeExecutorsCount.decrementAndGet()
                                counted = false
                            }
                        }

                        if (requests != null) {
                            // A batch of one still goes through processNext and the request's own
                            // intent.
                            if (requests!!.size == 1) {
                                processNext(id, requests!!.get(0))
                            } else {
                                processAll(id, requests!!)
                            }
                        } else {
                            break
                        }
                    }
                } catch (ex: Exception) {

                }

                // Runs when the loop threw before releasing its count.
                if (counted) activeExecutorsCount.decrementAndGet()
            }
        } catch (ex: RejectedExecutionException) {
            // The task never ran, so its count is returned; the request stays queued for a later
            // task.
            activeExecutorsCount.decrementAndGet()
        }
    }

    /**
     * Failures are logged and not rethrown, so the drain loop goes on with the next request.
     */
    private fun processNext(id: Int, request: Request) {

        startedRequestCount.incrementAndGet()

        try {

            val context = ProcessorContext(request.intent)

            context.isLowPriority

            val processor = BuddyDetailsGet(PresentityApplication.instance(), context)

            processor.processIntent()

        } catch (ex: Exception) {
            Log.w("UserUpdater", "Update failed for user ${request.userId}", ex)
        }


    }

    /**
     * Builds one intent that carries the ids of every batched user in the "extra.userids" int
     * array; a failure is logged and the drain continues.
     */
    private fun processAll(id: Int, requests: List<Request>) {

        startedRequestCount.incrementAndGet()

        try {

            val userIds = IntArray(requests.size)

            for (i in requests.indices)
                userIds[i] = requests[i].userId

            val intent = Intent(PresentityApplication.instance(), UserUpdater::class.java)

            intent.setAction("action.multi_active_ic_get")
            intent.putExtra("extra.userids", userIds)

            val context = ProcessorContext(intent)

            context.isLowPriority

            val processor = UserInfoMultiGet(PresentityApplication.instance(), context)

            processor.processIntent()

        } catch (ex: Exception) {
            Log.w("UserUpdater", "Update failed for ${requests.size} users", ex)
        }

    }

    companion object {
        /**
         * Gives each drain task an id, which is passed to processNext and processAll.
         */
        private val executorCount = AtomicInteger()
        /**
         * Tasks counted as running or about to start; update compares it with 2 before submitting.
         */
        private val activeExecutorsCount = AtomicInteger()
        private val startedRequestCount = AtomicInteger()
    }
}
