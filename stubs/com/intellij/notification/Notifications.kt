// Stand-in for the IDE platform's notifications: balloons are recorded in Notifications.Bus.shown.
package com.intellij.notification

import com.intellij.openapi.project.Project

enum class NotificationType { WARNING, ERROR }

class Notification(groupId: String, val title: String, val content: String, val type: NotificationType)

object Notifications {
  object Bus {
    val shown: MutableList<Notification> = mutableListOf()

    @JvmStatic
    fun notify(notification: Notification, project: Project?) {
      shown += notification
    }
  }
}
