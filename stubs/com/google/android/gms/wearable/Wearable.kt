// Stand-in for the Wear OS data layer (com.google.android.gms:play-services-wearable), which Maven
// Central does not serve; the watch itself is a device. Only the members that wear/WearBridge
// calls. No watch is connected unless a test's own call, Wearable.connectWatchForTests(), connects
// one; the data items put while a watch is connected are kept in Wearable.sentForTests, where the
// test reads them. Tasks come from the served play-services-tasks.
package com.google.android.gms.wearable

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/**
 * Keeps connected watches and sent data items in memory, guarded by locks on this object; a put
 * made while no watch is connected is dropped yet still returns a completed task, whereas the real
 * data layer stores the item locally and syncs it once a node connects.
 */
object Wearable {
    private val watches = mutableListOf<Node>()
    private val sent = mutableListOf<PutDataRequest>()

    @JvmStatic fun getNodeClient(context: Context) = NodeClient()
    @JvmStatic fun getDataClient(context: Context) = DataClient()

    /** Test hook: a watch paired and in reach. */
    @JvmStatic fun connectWatchForTests(name: String): Unit = synchronized(this) { watches += Node("watch-${watches.size + 1}", name) }
    /** Test hook: the watch leaves, and what was sent is forgotten. */
    @JvmStatic fun disconnectWatchesForTests(): Unit = synchronized(this) { watches.clear(); sent.clear() }
    /** What reached the watch, in the order it was put. */
    @JvmStatic val sentForTests: List<PutDataRequest> get() = synchronized(this) { sent.toList() }

    class NodeClient internal constructor() {
        val connectedNodes: Task<List<Node>> get() = Tasks.forResult(synchronized(Wearable) { watches.toList() })
    }

    class DataClient internal constructor() {
        fun putDataItem(request: PutDataRequest): Task<DataItem> {
            synchronized(Wearable) { if (watches.isNotEmpty()) sent += request }
            return Tasks.forResult(DataItem(request.path))
        }
    }
}

class Node(val id: String, val displayName: String)
class DataItem(val path: String)

class DataMap {
    private val values = linkedMapOf<String, Any>()
    fun putString(key: String, value: String) { values[key] = value }
    fun putDouble(key: String, value: Double) { values[key] = value }
    fun putLong(key: String, value: Long) { values[key] = value }
    fun getString(key: String): String? = values[key] as? String
    fun getDouble(key: String): Double = values[key] as? Double ?: 0.0
    fun getLong(key: String): Long = values[key] as? Long ?: 0L
}

class PutDataRequest internal constructor(val path: String, val dataMap: DataMap) {
    var isUrgent = false
        private set
    fun setUrgent(): PutDataRequest = apply { isUrgent = true }
}

class PutDataMapRequest private constructor(private val path: String) {
    val dataMap = DataMap()
    fun asPutDataRequest() = PutDataRequest(path, dataMap)
    companion object { @JvmStatic fun create(path: String) = PutDataMapRequest(path) }
}
