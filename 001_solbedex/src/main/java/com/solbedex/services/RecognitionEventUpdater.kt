package com.solbedex.services

import android.util.Log
import java.util.Calendar
import java.util.Date

/**
 *  RecognitionEventUpdater
 *
 *  This class show time when updated events in recognition.
 *
 * @constructor Create empty `updater` RecognitionEventUpdater
 */
class RecognitionEventUpdater {

    /**
     * Written by pushUpdateEvent and resetToFinished, but read only by toString.
     */
    private var eventTime :Date
    private var scheduledTime :Date
    private val tag : String
    private var status : EventStatus
    private var loggingEnabled :Boolean

    /**
     * scheduledTime starts at now with status Finished, so the first pushUpdateEvent is accepted.
     */
    init {
        eventTime = Calendar.getInstance().time
        scheduledTime = Calendar.getInstance().time
        loggingEnabled = false
        tag = "RecognitionEventUpdater"
        status = EventStatus.Finished
    }

    private fun log(message: String) {
        if (loggingEnabled) {
            Log.d(tag, message)
        }
    }

    /**
     * Event status
     *
     * There are 3 statuses:
     *
     * First is Finished: no update is pending or scheduled.
     *
     * Second is WaitingUpdateTime: set only by pushUpdateEvent. While in this status, isEventsFinished does not change the status; it stays until setScheduledTime or resetToFinished is called.
     *
     * Last is Working: set by setScheduledTime. Once the scheduled time has passed, calling isEventsFinished sets the status to Finished.
     *
     * **NOTE! After creating this class status have to be Finished.**
     *
     * @constructor Create empty Event status
     */
    enum class EventStatus {
        WaitingUpdateTime,
        Working,
        Finished
    }

    /**
     * Push update event
     *
     * Function pushUpdateEvent sets the current time as the event time and sets status to WaitingUpdateTime, if the events are finished, else does nothing.
     *
     */
    fun pushUpdateEvent() {
        log("pushUpdateEvent" + this.toString())
        // The status is refreshed first, so a push during Working is accepted once the scheduled
        // time has passed. Before that, or while WaitingUpdateTime, it is ignored.
        if (isEventsFinished()) {
            eventTime = Calendar.getInstance().time
            status = EventStatus.WaitingUpdateTime
        }
    }


    /**
     * Check events status
     *
     * Function checkEventsStatus sets status to Finished when the status is not WaitingUpdateTime and the scheduled time has passed.
     *
     */
    private fun checkEventsStatus() {
        val currentTime = Calendar.getInstance().time
        // The comparison is strict, so at exactly scheduledTime the status is still Working.
        // WaitingUpdateTime never expires here.
        if (status != EventStatus.WaitingUpdateTime && currentTime > scheduledTime) {
            status = EventStatus.Finished
        }
        log("checkEventsStatus" + this.toString())

    }

    /**
     * Set scheduled time
     *
     * Function setScheduledTime setting time for update next tracking events and sets status to Working.
     *
     * - Parameter: time interval to next update in seconds
     *
     */
    fun setScheduledTime(timeIntervalSeconds: Int) {
        val cal = Calendar.getInstance()
        // For example, 12:00:00 plus 30 gives 12:00:30. Zero or a negative value lets the next
        // check finish as soon as the clock passes it.
        cal.add(Calendar.SECOND, timeIntervalSeconds)
        scheduledTime = cal.time
        // This also replaces WaitingUpdateTime, which is the only way out of it besides
        // resetToFinished.
        status = EventStatus.Working
        log("setScheduledTime " + this.toString())

    }

    /**
     * Is events finished
     *
     * Function isEventsFinished refreshes the status and returns whether it is Finished.
     *
     */
    fun isEventsFinished(): Boolean {
        checkEventsStatus()
        log("isEventsFinished" + this.toString())

        return (status == EventStatus.Finished)
    }

    /**
     * Is event waiting update time
     *
     * Functin isEventWaitingUpdateTime checking for status. If status is WaitingUpdateTime return true, else return false
     */
    fun isEventWaitingUpdateTime(): Boolean {
        // Unlike isEventsFinished, this does not refresh the status first.
        log("isEventWaitingUpdateTime" + this.toString())

        return (status == EventStatus.WaitingUpdateTime)
    }

    /**
     * Reset to finished
     *
     * Function resetToFinished reset to finished state.
     */
    fun resetToFinished() {
        // One instant is used for both fields, so scheduledTime is already at or before any later
        // check.
        val time = Calendar.getInstance().time
        eventTime = time
        scheduledTime = time
        status = EventStatus.Finished
    }

    override fun toString(): String {
        return "RecognitionEventUpdater {" +
        "eventTime - $eventTime" +
        "  scheduledTime- $scheduledTime" +
        "  status- $status" +
        '}'
    }
}
