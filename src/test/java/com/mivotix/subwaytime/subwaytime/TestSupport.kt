package com.mivotix.subwaytime.subwaytime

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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

val app: Application get() = RuntimeEnvironment.getApplication()

fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)

fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

/** Serves fixed answers (status to body, by path) on loopback; the fetchers are pointed at it. */
fun serve(answers: Map<String, Pair<Int, String>>): HttpServer {
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/") { exchange ->
        val (status, body) = answers[exchange.requestURI.path] ?: (404 to "")
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
    server.start()
    val url = "http://127.0.0.1:${server.address.port}"
    System.setProperty("trains.api", url)
    System.setProperty("buses.api", url)
    return server
}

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

/** What widget [id] last got, applied in a host view of [size] as a launcher shows it. */
fun widgetView(id: Int, size: SizeF? = null): View {
    val shadow = shadowOf(AppWidgetManager.getInstance(app))
    val info = ReflectionHelpers.getField<Map<Int, Any>>(shadow, "widgetInfos")[id]
    val views = ReflectionHelpers.getField<RemoteViews>(info, "lastRemoteViews")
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
