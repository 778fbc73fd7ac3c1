/*
 * Measures elapsed seconds across several start and stop cycles: stop folds the running span into
 * an accumulated total, a later start resumes counting on top of it, and reset clears it.
 */
package com.melritor.padlet.audio

class StopWatch {
    private var startTime: Long? = null
    private var accumulatedSeconds: Float = 0f
    var isPaused: Boolean = true
        private set

    fun start() {
        startTime = System.currentTimeMillis()
        isPaused = false
    }


    fun stop(): Float {
        if (!isPaused) {
            val endTime = System.currentTimeMillis()
            // Example: started at 1000 ms and stopped at 3500 ms adds 2.5 seconds to the total.
            accumulatedSeconds += (endTime - (startTime ?: 0L)) / 1000f
            isPaused = true
        }

        return accumulatedSeconds
    }

    fun reset() {
        startTime = null
        accumulatedSeconds = 0f
        isPaused = true
    }


    fun getTimeInSeconds(): Float {
        return if (isPaused) {
            accumulatedSeconds
        } else {
            val endTime = System.currentTimeMillis()
            accumulatedSeconds + (endTime - (startTime ?: 0L)) / 1000f
        }
    }
}
