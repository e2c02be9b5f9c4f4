package app.evravik.ui

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Robolectric's runner, which skips the tests in its native graphics where its native runtime does
 * not ship: it ships for x86_64 and for macOS, not for Linux on Arm.
 */
class NativeGraphicsRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun isIgnored(child: FrameworkMethod): Boolean = super.isIgnored(child) ||
        child.getAnnotation(GraphicsMode::class.java)?.value == GraphicsMode.Mode.NATIVE &&
        System.getProperty("os.arch") !in setOf("amd64", "x86_64") && !System.getProperty("os.name").startsWith("Mac")
}

/** The activity's window as drawn. */
fun Activity.picture(): Bitmap = window.decorView.let { view ->
    Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
}
