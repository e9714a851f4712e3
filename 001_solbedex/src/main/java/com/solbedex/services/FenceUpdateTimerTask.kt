package com.solbedex.services

import com.solbedex.managers.SolbedexDataManager
import java.util.TimerTask

/**
 * Timer task that updates every known fence on each run.
 */
internal class FenceUpdateTimerTask : TimerTask() {

    override fun run() {
        // A null fence list skips this run; the timer keeps scheduling.
        SolbedexDataManager.getInstance().fences?.forEach {
            it.update()
        }
    }

}
