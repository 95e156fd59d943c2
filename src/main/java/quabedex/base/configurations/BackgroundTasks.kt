/*
 * Keeps named background threads in a map and starts or interrupts them all together; adding a
 * name again replaces the earlier thread.
 */
package quabedex.base.configurations

import quabedex.html.server.SurveyServer

class BackgroundTasks(val server: SurveyServer, additionalTasks: Map<String, Thread>? = null) {

    private val tasks: HashMap<String, Thread> = HashMap()

    init {
        if (additionalTasks != null) {
            tasks.putAll(additionalTasks)
        }
    }

    fun startAll() {
        tasks.values.forEach { it.start() }
    }

    fun stopAll() {
        tasks.values.forEach { it.interrupt() }
    }

    /**
     * Returns the thread previously stored under this name, which is not stopped.
     */
    fun addTask(name: String, task: Thread): Thread? = tasks.put(name, task)

    fun getTaskByName(name: String): Thread? = tasks[name]

}
