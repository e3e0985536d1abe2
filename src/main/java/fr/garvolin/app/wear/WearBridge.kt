package fr.garvolin.app.wear

import android.content.Context
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable
import fr.garvolin.app.navigation.AnnouncementPlanner
import fr.garvolin.app.navigation.NavState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.TimeUnit

/**
 * Pont vers la montre (couche de données Wear OS) : pendant le guidage, la prochaine manœuvre,
 * la distance jusqu'à elle et l'heure d'arrivée ; à la fin, l'état « idle » ou « arrived ».
 * Rien n'est envoyé sans montre connectée.
 */
class WearBridge(context: Context, private val scope: CoroutineScope) {
    private val nodes = Wearable.getNodeClient(context)
    private val data = Wearable.getDataClient(context)

    /** Ce que la montre affiche ; distances arrondies à 10 m et arrivée à la minute pour limiter les envois. */
    private data class WatchState(
        val state: String,
        val maneuver: String? = null,
        val text: String? = null,
        val distanceToNextMeters: Double = 0.0,
        val remainingMeters: Double = 0.0,
        val arrivalEpochMs: Long = 0L,
    )

    fun follow(state: StateFlow<NavState>): Job = scope.launch {
        state.map { toWatch(it, System.currentTimeMillis()) }
            // Before the first guidance the watch has nothing to clear.
            .dropWhile { it.state == "idle" }
            .distinctUntilChanged()
            .collect { s -> withContext(Dispatchers.IO) { runCatching { send(s) } } }
    }

    /** Une montre est-elle connectée ? (appelé hors du thread principal avec la vraie bibliothèque) */
    fun isWatchConnected(): Boolean = runCatching {
        val task = nodes.connectedNodes
        if (!task.isComplete) Tasks.await(task, 5, TimeUnit.SECONDS)
        task.result.isNotEmpty()
    }.getOrDefault(false)

    private fun toWatch(s: NavState, now: Long): WatchState = when (s) {
        is NavState.Active -> s.progress?.let { p ->
            val next = p.nextInstruction
            WatchState(
                state = if (s.rerouting) "rerouting" else "active",
                maneuver = next?.maneuver?.name,
                text = next?.let { AnnouncementPlanner.phrase(it) },
                distanceToNextMeters = Math.round(p.distanceToNextMeters / 10.0) * 10.0,
                remainingMeters = Math.round(p.remainingMeters / 10.0) * 10.0,
                arrivalEpochMs = (now + (p.remainingSeconds * 1000).toLong()) / 60_000 * 60_000,
            )
        } ?: WatchState("active")
        is NavState.Arrived -> WatchState("arrived")
        else -> WatchState("idle")
    }

    private fun send(s: WatchState) {
        if (!isWatchConnected()) return
        val req = PutDataMapRequest.create(PATH)
        req.dataMap.putString("state", s.state)
        s.maneuver?.let { req.dataMap.putString("maneuver", it) }
        s.text?.let { req.dataMap.putString("text", it) }
        req.dataMap.putDouble("distanceToNext", s.distanceToNextMeters)
        req.dataMap.putDouble("remaining", s.remainingMeters)
        req.dataMap.putLong("arrival", s.arrivalEpochMs)
        data.putDataItem(req.asPutDataRequest().setUrgent())
    }

    private companion object { const val PATH = "/garvolin/nav" }
}
