package transit

import android.util.SizeF
import android.widget.RemoteViews

/**
 * Joins size-keyed layouts into one RemoteViews; the host shows the one that fits the widget.
 */
object ResponsiveViews {
    fun build(views: Map<SizeF, RemoteViews>): RemoteViews = RemoteViews(views)
}
