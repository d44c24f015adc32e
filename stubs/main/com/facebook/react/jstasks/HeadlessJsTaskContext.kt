// Stand-in for React Native's headless JS tasks (react-android), which cannot be had here: a task
// is started by key and stays running, under a new id, until it is finished. There is no JS
// runtime behind it, so nothing runs the task's code.
package com.facebook.react.jstasks

import com.facebook.react.bridge.ReactContext
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class HeadlessJsTaskConfig(
  val taskKey: String,
  val data: Map<String, Any?>,
  val timeout: Long,
  val isAllowedInForeground: Boolean,
)

class HeadlessJsTaskContext private constructor() {
  private val ids = AtomicInteger()

  /** The running tasks by id. */
  val tasks = ConcurrentHashMap<Int, HeadlessJsTaskConfig>()

  fun startTask(config: HeadlessJsTaskConfig): Int = ids.incrementAndGet().also { tasks[it] = config }

  fun isTaskRunning(id: Int) = tasks.containsKey(id)

  fun finishTask(id: Int) {
    tasks.remove(id)
  }

  companion object {
    private val instances = WeakHashMap<ReactContext, HeadlessJsTaskContext>()

    @JvmStatic fun getInstance(context: ReactContext) =
      synchronized(instances) { instances.getOrPut(context) { HeadlessJsTaskContext() } }
  }
}
