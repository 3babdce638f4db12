// The README's start command: runs the stand-in server and the app under the Host stand-in.
// System properties: host.steps, e.g. "type:loginPhoneET:0700000001 click:loginActionBtn" (view ids
// of the current screen), and host.png, the PNG file of the last screen.
package eu.dortador.courier.stubs

import eu.dortador.courier.R

import java.io.File

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {

    @Test
    fun run() {
        val server = StubServer(Integer.getInteger("stub.server.port", 8089)).start()
        try {
            val host = Host()
            host.launch()
            host.settle()
            for (step in System.getProperty("host.steps", "").split(" ").filter { it.isNotBlank() }) {
                val parts = step.split(":", limit = 3)
                val id = R.id::class.java.getField(parts[1]).getInt(null)
                when (parts[0]) {
                    "type" -> host.type(id, parts[2])
                    "click" -> host.click(id)
                }
                host.settle()
            }
            println("== " + host.top.javaClass.simpleName)
            host.screenText().forEach { println("  $it") }
            val png = File(System.getProperty("host.png", "target/screen.png"))
            host.screenshot(png)
            println("== PNG: $png")
        } finally {
            server.stop()
        }
    }
}
