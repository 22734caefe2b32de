/*
 * Tests the virtualview platform view end to end. @Before registers the plug-in, creates view 3,
 * puts it in an activity and loads the card template from test resources. Each test then calls
 * setData and checks the Android views it renders, the calls queued in toDart, or the image
 * request attached to an image view.
 */
package com.fenvatro.flutter_virtualview

import android.app.Activity
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewRegistry

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FlutterVirtualViewTest {
    /**
     * Each test gets a new instance and so an empty toDart, which the single() in the click test
     * depends on.
     */
    private val engine = BinaryMessenger()
    private val channel = "flutter_virtualview/virtualview_3"
    private lateinit var view: PlatformView

    @Before
    fun openView() {
        val app = RuntimeEnvironment.getApplication()
        val registry = PlatformViewRegistry()
        FlutterVirtualviewPlugin().onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(app, engine, registry))
        view = registry.createView("flutter_virtualview/virtualview", app, 3)
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(view.getView())
        // The leading slash resolves the resource from the classpath root.
        val template = javaClass.getResource("/card.out.b64")!!.readText()
        assertTrue(engine.callFromDart(channel, "loadTemplate", mapOf("template" to template, "type" to "card")).answered)
    }

    /**
     * Title and image go into the JSON unescaped, so they must not contain quotes or backslashes.
     */
    private fun setData(title: String, image: String = ""): ViewGroup {
        val data = """{"title":"$title","action":"open","image":"$image"}"""
        assertTrue(engine.callFromDart(channel, "setData", mapOf("data" to data, "type" to "card")).answered)
        // After idling, this returns the container that this call's setData left in the
        // ScrollView.
        shadowOf(Looper.getMainLooper()).idle()
        return (view.getView() as ScrollView).getChildAt(0) as ViewGroup
    }

    /**
     * The image view's tag holds the load request; reflection reads its private "model" field,
     * which is the URL or path that was requested.
     */
    private fun glideModel(image: View): Any? {
        val model = image.tag.javaClass.getDeclaredField("model")
        model.isAccessible = true
        return model.get(image.tag)
    }

    @Test
    fun setDataShowsTheTemplateBoundToTheDataAndReplacesTheLastOne() {
        val first = setData("Hello")
        assertEquals("Hello", (first.getChildAt(0) as TextView).text)
        val params = first.layoutParams as ViewGroup.MarginLayoutParams
        // Expected values are MATCH_PARENT width (-1), WRAP_CONTENT height (-2), left margin 8 and
        // top margin 4.
        assertEquals(listOf(-1, -2, 8, 4), listOf(params.width, params.height, params.leftMargin, params.topMargin))
        val second = setData("Bye")
        // The second setData replaces the first container instead of adding a second one.
        assertEquals(1, (view.getView() as ScrollView).childCount)
        assertNotSame(first, second)
        assertEquals("Bye", (second.getChildAt(0) as TextView).text)
    }

    @Test
    fun clickSendsTheActionToDart() {
        val text = setData("Hello").getChildAt(0)
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            (text.parent as View).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, text.width / 2f, text.height / 2f, 0))
        }
        shadowOf(Looper.getMainLooper()).idle()
        // single() fails if the tap sent no call to Dart, or more than one.
        val (name, call) = engine.toDart.single()
        assertEquals(channel, name)
        assertEquals("onViewAction", call.method)
        // The value is the title that was bound, here "Hello".
        assertEquals(mapOf("action" to "open", "value" to "Hello"), call.arguments)
    }

    @Test
    fun imageUrlsLoadFromNetworkDrawablesOrFlutterAssets() {
        assertEquals("https://example.test/a.png", glideModel(setData("a", "https://example.test/a.png").getChildAt(1)))
        val drawable = (setData("a", "res://android/ic_delete").getChildAt(1) as ImageView).drawable
        assertEquals(android.R.drawable.ic_delete, shadowOf(drawable).createdFromResId)
        // A bare name maps to flutter_assets/images/<name>.png. The assertion message is the path,
        // so a failure shows it.
        val bare = glideModel(setData("a", "no_such_drawable").getChildAt(1)).toString()
        assertTrue(bare, bare.endsWith("/android_asset/flutter_assets/images/no_such_drawable.png"))
        val local = glideModel(setData("a", "local://pkg/a/b.png").getChildAt(1)).toString()
        assertTrue(local, local.endsWith("/android_asset/flutter_assets/packages/pkg/a/b.png"))
    }

    @Test
    fun badTemplateThrowsUnknownMethodIsNotImplementedAndDisposeDetaches() {
        // Bad base64 comes out as an exception thrown from the call, not as an error reply.
        assertThrows(IllegalArgumentException::class.java) {
            engine.callFromDart(channel, "loadTemplate", mapOf("template" to "not base64", "type" to "card"))
        }
        assertTrue(engine.callFromDart(channel, "scrollTo").notImplemented)
        view.dispose()
        // Dispose removes the channel handler, so later calls go unanswered.
        assertFalse(engine.callFromDart(channel, "setData", mapOf("data" to "{}", "type" to "card")).answered)
    }
}
