package com.mivotix.subwaytime.subwaytime

import android.app.Activity
import android.app.Application
import android.appwidget.AppWidgetHostView
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.util.SizeF
import android.view.View
import android.widget.FrameLayout
import android.widget.RemoteViews
import android.widget.RemoteViewsService.RemoteViewsFactory
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

val app: Application get() = RuntimeEnvironment.getApplication()

fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)

fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

/** A test whose fetches reach fixed answers (status and body, by path) on loopback. */
abstract class ServedTest {
    val answers = mutableMapOf<String, Pair<Int, String>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        server.createContext("/") { exchange ->
            val (status, body) = answers[exchange.requestURI.path] ?: (404 to "")
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        System.setProperty("trains.api", "http://127.0.0.1:${server.address.port}")
        System.setProperty("buses.api", "http://127.0.0.1:${server.address.port}")
    }

    @After
    fun stopServer() = server.stop(0)
}

/** Starts a configure activity for widget [id] as the launcher does. */
fun <T : Activity> configure(activity: Class<T>, id: Int): T =
    Robolectric.buildActivity(activity, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get()

/** Runs the main looper until [done] holds; fetches run on real IO threads meanwhile. */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

fun lastViews(id: Int): RemoteViews? = ReflectionHelpers.getField<Map<Int, Any>>(shadowOf(AppWidgetManager.getInstance(app)), "widgetInfos")[id]
    ?.let { ReflectionHelpers.getField<RemoteViews>(it, "lastRemoteViews") }

/** Runs [action] and waits until widget [id] is drawn anew; gives what it shows. */
fun awaitUpdate(id: Int, size: SizeF? = null, action: () -> Unit): View {
    val before = lastViews(id)
    action()
    idleUntil { lastViews(id).let { it != null && it !== before } }
    return widgetView(id, size)
}

/** Has widget [id]'s provider update it, as Android does on an update broadcast. */
fun update(id: Int) = AppWidgetManager.getInstance(app).let { shadowOf(it).getAppWidgetProviderFor(id).onUpdate(app, it, intArrayOf(id)) }

fun train(line: String, mins: Int, lastStop: String, express: Boolean = false) =
    """{"last_stop": "$lastStop", "line_name": "$line", "in_mins": $mins, "arrival_timestamp": ${1_800_000_000 + mins * 60}, "train_id": "$line-$mins", "is_express_diamond": $express}"""

fun trainsJson(uptown: List<String>, downtown: List<String>, labels: String = """, "uptown_label": "UPTOWN & THE BRONX", "downtown_label": "BROOKLYN"""") =
    """{"uptown": [${uptown.joinToString()}], "downtown": [${downtown.joinToString()}]$labels}"""

/** What widget [id] last got, applied in a host view of [size] as a launcher shows it. */
fun widgetView(id: Int, size: SizeF? = null): View {
    val views = lastViews(id)!!
    val host = AppWidgetHostView(app).apply { setAppWidget(id, null) }
    return views.apply(app, host, null, size).also { host.addView(it) }
}

/** The intent that a list in a widget's view was bound with. */
fun adapterIntent(list: View): Intent =
    ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField<Any>(list, "mRemoteAdapter"), "getRemoteViewsServiceIntent")

/** The rows a factory gives, each applied as the host would show it. */
fun rows(factory: RemoteViewsFactory): List<View> {
    factory.onCreate()
    factory.onDataSetChanged()
    return (0 until factory.count).map { row(factory.getViewAt(it)) }
}

/** A list row as the host applies it. */
fun row(views: RemoteViews): View {
    views.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD)
    return views.apply(app, FrameLayout(app))
}

/** The intent that a row's click fills in. */
fun fillIn(row: View): Intent = ReflectionHelpers.getField(row.getTag(com.android.internal.R.id.fillInIntent), "mFillIntent")
