/*
 * Supplies a widget collection's rows by handing the app context and the binding intent to an
 * UpcomingTrainsViewsFactory.
 */
package com.mivotix.subwaytime.subwaytime

import android.content.Intent
import android.widget.RemoteViewsService

class UpcomingBusesWidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        return UpcomingTrainsViewsFactory(applicationContext, intent)
    }
}
