// Stand-in for the Android device that hosts the app, under Robolectric: it does the host's part
// only. It starts Firebase's init provider, launches the manifest's launcher activity, starts each
// activity the app asks for (and resumes the one below when the top one finishes), and reads what
// the screen shows. Used by AppHost (the README's start command) and by the tests.
package eu.dortador.courier.stubs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider

import java.io.File
import java.io.FileOutputStream

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

class Host {

    private val application = RuntimeEnvironment.getApplication()
    private val stack = ArrayList<ActivityController<out Activity>>()

    init {
        if (FirebaseApp.getApps(application).isEmpty()) {
            Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
        }
    }

    val top: Activity get() = stack.last().get()

    fun launch(): Activity {
        val intent = application.packageManager.getLaunchIntentForPackage(application.packageName)!!
        return start(intent)
    }

    /**
     * Starts one activity as the system would, over the current top one.
     */
    fun start(intent: Intent): Activity {
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) {
            while (stack.isNotEmpty()) stack.removeAt(stack.size - 1).pause().stop().destroy()
        } else {
            stack.lastOrNull()?.takeIf { !it.get().isFinishing }?.pause()?.stop()
        }
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        stack.add(Robolectric.buildActivity(type, intent).setup())
        return top
    }

    /**
     * Lets the app run for up to timeoutMs: the main looper's work, answers from the network,
     * activities it starts or finishes. Returns as soon as until() holds.
     */
    fun settle(timeoutMs: Long = 3000, until: () -> Boolean = { false }): Activity? {
        val end = System.currentTimeMillis() + timeoutMs
        do {
            shadowOf(Looper.getMainLooper()).idle()
            while (stack.isNotEmpty() && stack.last().get().isFinishing) {
                stack.removeAt(stack.size - 1).pause().stop().destroy()
                stack.lastOrNull()?.restart()?.resume()
            }
            shadowOf(application).nextStartedActivity?.let { start(it) }
            if (stack.isNotEmpty() && until()) return top
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
        return stack.lastOrNull()?.get()
    }

    fun type(id: Int, text: String) = top.findViewById<EditText>(id).setText(text)

    fun click(id: Int) = top.findViewById<View>(id).performClick()

    /**
     * The visible texts of the top activity, in layout order (an empty input shows its hint), and
     * the last toast.
     */
    fun screenText(): List<String> {
        val texts = ArrayList<String>()
        fun walk(view: View) {
            if (!view.isShown) return
            if (view is TextView) {
                val text = if (view.text.isNullOrEmpty()) view.hint else view.text
                if (!text.isNullOrEmpty()) texts.add(text.toString())
            }
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        stack.lastOrNull()?.get()?.let { walk(it.window.decorView) }
        ShadowToast.getTextOfLatestToast()?.let { texts.add("[toast] $it") }
        return texts
    }

    fun screenshot(file: File) {
        val view = top.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
