/*
 * Exercises the core utility classes under Robolectric through the HostTest base, calling them as
 * app code would and asserting on what Robolectric's shadows record: permission results and
 * started activities, dialogs, toasts, sheets, preferences, image loading, date pickers, links,
 * log output, an object pool and class lookups. Tests that show UI first launch an activity and
 * pass it to the utility under test. Results set by click listeners are read only after the click
 * and the idle() call that follows it. SPUtils works through static calls, so preference values
 * are shared state that the preference test clears at its end.
 */
package com.garnovan.core.utils

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.provider.Settings
import android.util.Log
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.view.View
import android.view.ViewGroup
import com.garnovan.app.HostTest
import com.garnovan.app.activity.HomeActivity
import com.garnovan.app.common.PermissionRequester
import com.garnovan.app.viewmodel.HomeViewModel
import com.garnovan.core.imageview.strategy.impl.GlideImageLoadStrategy
import com.garnovan.core.log.LogcatLogger
import com.garnovan.core.viewmodel.NoViewModel
import java.io.File
import java.util.Calendar
import java.util.Date
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** The com.garnovan.core utilities, called as the app and its pages' code call them. */
class CoreUtilsTest : HostTest() {
    /**
     * Reads Robolectric's most recently shown AlertDialog, so each call must follow the show call
     * whose dialog it means to inspect.
     */
    private fun latest() = ShadowAlertDialog.getLatestAlertDialog()

    @Test
    fun permissionsGiveOneResultAndOpenSettingsOnDenial() {
        // Camera is left ungranted, so the audio-only request is expected to give true and the
        // audio plus camera request false, in that order.
        grantAll()
        deny(Manifest.permission.CAMERA)
        val activity = launch().get()
        val results = mutableListOf<Boolean>()
        PermissionRequester.requestPermissions(activity, listOf(Manifest.permission.RECORD_AUDIO)).then(Promise.Consumer { results += it })
        idle()
        // setOpenSetting(true) is why the denial is expected to start the app-details settings
        // screen for the app's own package, checked below.
        PermissionsUtil(activity).setOpenSetting(true).setPermission(mutableListOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA))
            .setListener { results += it }.request()
        answerPermissions(activity, false)
        assertEquals(listOf(true, false), results)
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.garnovan.app", settings.dataString)
    }

    @Test
    fun dialogsToastsAndSheets() {
        val activity = launch().get()
        // An empty title is expected to be replaced by the default title "提示".
        AlertUtil.show(activity, "", "message")
        assertEquals("提示", shadowOf(latest()).title)
        var asked = ""
        AlertUtil.showAsk(activity, "sure?", { _, _ -> asked = "yes" }, { _, _ -> asked = "no" })
        // Clicking the negative button should run only the second listener, so asked becomes "no".
        latest().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals("no", asked)
        // The promise is expected to carry the dialog's single EditText text at the moment OK is
        // pressed, not the "draft" passed in, so overwriting the field with "final" must change
        // the result.
        val typed = AlertUtil.showInput(activity, "title", null, "draft")
        views(latest().window!!.decorView).filterIsInstance<EditText>().single().setText("final")
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // The callback is attached after the click, so a promise settled earlier must still call a
        // callback added later.
        typed.then(Promise.Consumer { asked = it })
        assertEquals("final", asked)
        // Cancelling the input dialog rejects the promise with the message "Input Cancel".
        AlertUtil.showInput(activity, "title", null, "").catched { asked = it.message!! }
        latest().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals("Input Cancel", asked)

        ToastUtil.showToast("first")
        ToastUtil.showToast("second")
        assertEquals("second", ShadowToast.getTextOfLatestToast())

        val clicked = mutableListOf<Any>()
        // Each item has its own tag, and its listener receives the tag of the clicked item, so
        // clicking "b" must give only "tag-b".
        val items = listOf("a", "b").map { name -> SheetUtil.Item().apply { text = name; tag = "tag-$name"; call = SheetUtil.OnClickListener { tag, _ -> clicked += tag } } }
        SheetUtil.show(activity, *items.toTypedArray())
        idle()
        clickText("b")
        assertEquals(listOf<Any>("tag-b"), clicked)
    }

    @Test
    fun preferencesKeepEachTypeAndStringLists() {
        SPUtils.putString("s", "v"); SPUtils.putBoolean("b", true); SPUtils.putInt("i", 3); SPUtils.putLong("l", 4L)
        // The float is written with the store name "config" but read back with the plain getter,
        // and the test expects 1.5f, so both calls must reach the same value.
        SPUtils.putFloat("config", "f", 1.5f)
        assertEquals("v", SPUtils.getString("s", null))
        assertTrue(SPUtils.getBoolean("b", false))
        assertEquals(3, SPUtils.getInt("i", 0))
        assertEquals(4L, SPUtils.getLong("l", 0))
        assertEquals(1.5f, SPUtils.getFloat("f", 0f), 0f)
        SPUtils.putStrListValue("k", listOf("x", "y", "z"))
        // The list is stored as a size key plus one key per index; writing one item over x, y, z
        // must set ksize to 1 and also clear k1, the old second entry.
        SPUtils.putStrListValue("k", listOf("only"))
        assertEquals(listOf("only"), SPUtils.getStrListValue("k"))
        assertEquals(1, SPUtils.getInt("ksize", 0))
        assertNull(SPUtils.getString("k1", null))
        SPUtils.removeStrList("k")
        assertEquals(emptyList<String>(), SPUtils.getStrListValue("k"))
        SPUtils.remove("s")
        assertNull(SPUtils.getString("s", null))
        // After removeAll, every getter falls back to its default, here 0.
        SPUtils.removeAll()
        assertEquals(0, SPUtils.getInt("i", 0))
    }

    @Test
    fun imagesLoadIntoViews() {
        val activity = launch().get()
        val file = File(activity.cacheDir, "picture.png")
        // Writes a real 8 by 8 PNG so both loaders decode an actual file.
        file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Fixed 8 by 8 layout params give Glide a target size without a layout pass, which it
        // would otherwise wait for before loading.
        val viaStrategy = ImageView(activity).apply { layoutParams = ViewGroup.LayoutParams(8, 8) }
        val viaUtil = ImageView(activity).apply { layoutParams = ViewGroup.LayoutParams(8, 8) }
        GlideImageLoadStrategy().loadImage(viaStrategy, file)
        ActivityUtil.loadUrlImage(activity, file.path, viaUtil)
        // Loading is asynchronous, so the test waits until both drawables are set.
        await("both images") { viaStrategy.drawable != null && viaUtil.drawable != null }
        // Called off the main thread, as its comment asks.
        Executors.newSingleThreadExecutor().submit { GlideImageLoadStrategy().clearCache(activity) }.get()
        idle()
    }

    @Test
    fun datesAndLinks() {
        grantAll()
        val activity = launch().get()
        var picked: Pair<Date?, Date?>? = null
        ActivityUtil.pickerSDDate(activity) { start, end -> picked = start to end }
        // Re-reads the buttons of the latest dialog on each call, because the second click lands
        // on a new dialog for the end date.
        val okButtons = { views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<Button>().toList() }
        val picker = views(ShadowDialog.getLatestDialog().window!!.decorView).filterIsInstance<DatePicker>().single()
        val today = picker.dayOfMonth
        // The picker's range runs from a date in 2020 to today.
        assertEquals(2020, Calendar.getInstance().apply { timeInMillis = picker.minDate }.get(Calendar.YEAR))
        assertEquals(ActivityUtil.formatDate(Date()), ActivityUtil.formatDate(Date(picker.maxDate)))
        okButtons().single { it.text == "确定" }.performClick()
        okButtons().single { it.text == "确定" }.performClick()
        // Confirming both dialogs unchanged gives today as the start date and the same date as the
        // end.
        assertEquals(today, Calendar.getInstance().apply { time = picked!!.first!! }.get(Calendar.DAY_OF_MONTH))
        assertEquals(picked!!.first, picked!!.second)
        ActivityUtil.pickerSDDate(activity) { start, end -> picked = start to end }
        okButtons().single { it.text == "确定" }.performClick()
        // Cancelling the end-date dialog still calls back, with a start date and a null end.
        okButtons().single { it.text == "取消" }.performClick()
        assertTrue(picked!!.first != null && picked!!.second == null)

        // set(2021, MARCH, 5) changes only the date fields, and formatDate zero-pads it to
        // 2021-03-05.
        val march = Calendar.getInstance().apply { set(2021, Calendar.MARCH, 5) }.time
        assertEquals("2021-03-05", ActivityUtil.formatDate(march))
        assertEquals("", ActivityUtil.formatDate(null))
        // formatPickerDate drops zero padding and omits the year for dates in the current year:
        // 2021.3.5 here, but only 3.5 when just month and day are set on today's date.
        assertEquals("2021.3.5", ActivityUtil.formatPickerDate(march))
        assertEquals("3.5", ActivityUtil.formatPickerDate(Calendar.getInstance().apply { set(Calendar.MONTH, 2); set(Calendar.DAY_OF_MONTH, 5) }.time))
        ActivityUtil.openUrl(activity, "https://example.com")
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        ActivityUtil.openTel(activity, "10086")
        assertEquals("tel:10086", shadowOf(activity).nextStartedActivity.dataString)
        // An empty URL starts no activity.
        ActivityUtil.openUrl(activity, "")
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals("3.8.2", ActivityUtil.getVersion(activity))
    }

    /**
     * Plain passes NoViewModel as its superclass type argument, and getViewModel is expected to
     * give null for it, while for the launched HomeActivity it gives HomeViewModel's class.
     */
    private open class Holder<T>
    private class Plain : Holder<NoViewModel>()

    @Test
    fun loggingPoolsAndClasses() {
        /**
         * 9,500 characters plus a stack trace are split into pieces of at most 4,000 characters:
         * 4,000, then 4,000, then the rest of the message and the trace, so at least three pieces
         * that rejoin as message, newline, exception.
         */
        LogcatLogger().log(Log.WARN, "chunks", "x".repeat(9_500), IllegalStateException("why"))
        val pieces = ShadowLog.getLogsForTag("chunks").map { it.msg }
        assertEquals(listOf(4_000, 4_000), pieces.take(2).map { it.length })
        assertTrue(pieces.all { it.length <= 4_000 } && pieces.size >= 3)
        assertTrue(pieces.joinToString("").startsWith("x".repeat(9_500) + "\njava.lang.IllegalStateException: why"))

        /**
         * With capacity 2 the third put returns false, and get returns items newest first, "two"
         * then "one", then null once the pool is empty.
         */
        val pool = SimpleWeakObjectPool<String>(2)
        val kept = listOf("one", "two", "three")
        assertTrue(pool.put(kept[0]) && pool.put(kept[1]))
        assertFalse(pool.put(kept[2]))
        assertEquals("two", pool.get())
        assertEquals("one", pool.get())
        assertNull(pool.get())

        assertEquals(HomeViewModel::class.java, ClassUtil.getViewModel<HomeViewModel>(launch().get()))
        assertNull(ClassUtil.getViewModel<Any>(Plain()))
        /**
         * classEquals compares a class by its fully qualified name given as a string.
         */
        assertTrue(ClassUtil.classEquals("com.garnovan.app.activity.HomeActivity", HomeActivity::class.java))
    }
}
