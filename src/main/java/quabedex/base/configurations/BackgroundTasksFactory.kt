/*
 * Builds a BackgroundTasks for a server, starting with no tasks.
 */
package quabedex.base.configurations

import quabedex.html.server.SurveyServer

object BackgroundTasksFactory {
    fun get(server: SurveyServer): BackgroundTasks {
        return BackgroundTasks(server)
    }
}
