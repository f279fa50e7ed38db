package com.mivotix.subwaytime.subwaytime

/**
 * Configures CompactUpcomingTrainsWidget: the same screen, saving to the compact widget's prefs.
 */
class CompactUpcomingTrainsWidgetConfigureActivity : UpcomingTrainsWidgetConfigureActivity() {
    override val isCompact: Boolean get() = true
}
