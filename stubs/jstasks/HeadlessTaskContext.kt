// Stand-in for React Native's HeadlessJsTaskContext: starts headless JS tasks under increasing
// ids, keeps them as running until they are finished or their timeout passes, and finishes them
// by id. No JavaScript runs the task itself.
package jstasks

import android.os.Handler
import android.os.Looper

class HeadlessTaskContext {
    private val handler = Handler(Looper.getMainLooper())
    private val activeTasks = LinkedHashMap<Int, HeadlessTaskConfig>()
    private val timeouts = HashMap<Int, Runnable>()
    private var lastTaskId = 0

    @Synchronized
    fun startTask(config: HeadlessTaskConfig): Int {
        val taskId = ++lastTaskId
        activeTasks[taskId] = config
        if (config.timeout > 0) {
            val timeout = Runnable { finishTask(taskId) }
            timeouts[taskId] = timeout
            handler.postDelayed(timeout, config.timeout)
        }
        return taskId
    }

    @Synchronized
    fun finishTask(taskId: Int) {
        activeTasks.remove(taskId)
        timeouts.remove(taskId)?.let { handler.removeCallbacks(it) }
    }

    @Synchronized
    fun isTaskRunning(taskId: Int): Boolean = activeTasks.containsKey(taskId)

    /** The keys of the tasks running now, in start order. */
    @Synchronized
    fun runningTaskKeys(): List<String> = activeTasks.values.map { it.taskKey }
}
