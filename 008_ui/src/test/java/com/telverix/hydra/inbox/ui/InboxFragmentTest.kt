/*
 * Robolectric tests run ExampleInboxActivity's notification centre against a test host with real
 * pushes. One test covers listing, tapping, swiping away and a newly arrived push; the other
 * covers the empty state, how often the unread count is read, and recreation. settle idles the
 * main looper and then measures and lays out the list at 1080 by 1920, so that its rows exist as
 * children. tap sends a down and up pair. Pushing and inbox reads reuse the core test helpers.
 */
package com.telverix.hydra.inbox.ui

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.telverix.hydra.android.sdk.HydraTestHost
import com.telverix.hydra.example.ExampleInboxActivity
import com.telverix.hydra.firebase.deliver
import com.telverix.hydra.firebase.dlr
import com.telverix.hydra.firebase.hydraPush
import com.telverix.hydra.firebase.pushUser
import com.telverix.hydra.inbox.core.inbox
import com.telverix.hydra.inbox.core.pushed
import com.telverix.hydra.inbox.core.unread
import com.telverix.hydra.inbox.ui.viewmodel.InboxViewModel
import com.telverix.hydra.pushbase.HydraPushBaseManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InboxFragmentTest {

    /**
     * HydraPushBaseManager is a process-wide object, so a listener added during one test would
     * otherwise still be there in the next.
     */
    @After
    fun forget() = HydraPushBaseManager.listeners.clear()

    private fun RecyclerView.settle(): RecyclerView {
        shadowOf(Looper.getMainLooper()).idle()
        // The list has no child views to count or tap until it has been measured and laid out.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
        return this
    }

    private fun View.tap() = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
        // Both events land at 10,10 inside the view and carry the same time, which makes a click.
        dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), it, 10f, 10f, 0))
    }

    @Test
    fun theNotificationCentreListsOpensSwipesAwayAndShowsNewPushes() = HydraTestHost { visitorTrackingEnabled = false }.use { host ->
        host.pushUser()
        host.pushed("s-1", "s-2")
        val screen = host.startActivity(ExampleInboxActivity::class.java).get()
        val list = screen.findViewById<RecyclerView>(R.id.inboxRecyclerView)
        // Two pushes give two rows; the first row shows the push's title, and its read dot is
        // visible because the message is unread.
        host.awaitQueue { list.settle().childCount == 2 }
        val first = list.getChildAt(0)
        assertEquals("Hi", first.findViewById<TextView>(R.id.title).text.toString())
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.read_dot_iv).visibility)

        first.tap()

        // The tap starts an activity for the push's web link, and the shadow activity records that
        // intent.
        val opened: Intent = shadowOf(screen).nextStartedActivity
        assertEquals("https://shop.example/sale", opened.dataString)
        // After the tap, the unread count drops from 2 to 1.
        host.awaitQueue { unread() == 1 && dlr("push_notification_click").isNotEmpty() }

        // A left swipe, as ItemTouchHelper reports it.
        val touchHelper = (0 until list.itemDecorationCount).map { list.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().first()
        // The swipe callback is read from ItemTouchHelper's private mCallback field by reflection,
        // so onSwiped can be called without faking a drag.
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(touchHelper) as ItemTouchHelper.Callback
        // Child 1 is the older s-1 row, so only s-2 should remain.
        callback.onSwiped(list.getChildViewHolder(list.getChildAt(1)), ItemTouchHelper.LEFT)
        host.awaitQueue { inbox().map { it.scope } == listOf("s-2") && dlr("push_notification_delete").size == 1 }
        assertEquals(1, list.settle().childCount)

        // A push that arrives while the screen is open reloads the list to two rows.
        host.deliver(hydraPush(scope = "s-3"))
        host.awaitQueue { list.settle().childCount == 2 }
        // The reloaded list keeps one swipe handler, so a swipe deletes one message.
        assertEquals(1, (0 until list.itemDecorationCount).count { list.getItemDecorationAt(it) is ItemTouchHelper })
    }

    @Test
    fun anEmptyInboxShowsItsEmptyState() = HydraTestHost { visitorTrackingEnabled = false }.use { host ->
        host.pushUser()
        val controller = host.startActivity(ExampleInboxActivity::class.java)
        val screen = controller.get()
        val empty = screen.findViewById<TextView>(R.id.inboxEmpty)

        // The empty view turns visible once the fetch answers with no messages.
        host.awaitQueue { shadowOf(Looper.getMainLooper()).idle(); empty.visibility == View.VISIBLE }
        assertEquals("No notifications yet", empty.text.toString())
        assertEquals(View.GONE, screen.findViewById<View>(R.id.inboxRecyclerView).visibility)

        // The unread count is read once, not again on each of its own updates.
        val counts = mutableListOf<Int?>()
        val fragment = screen.supportFragmentManager.fragments.single()
        // observeForever needs no lifecycle owner, so every value the LiveData emits is recorded.
        ViewModelProvider(fragment)[InboxViewModel::class.java].unreadCount.observeForever { counts += it }
        // Three rounds of sleeping and idling give any repeated read time to post. Seeing a single
        // 0 shows the count was read only once.
        repeat(3) { Thread.sleep(200); shadowOf(Looper.getMainLooper()).idle() }
        assertEquals(listOf(0), counts)

        // A rotation brings the notification centre back.
        val rotated = controller.recreate().get()
        // The recreated activity is a new instance, so the empty view is looked up again on it.
        host.awaitQueue { shadowOf(Looper.getMainLooper()).idle(); rotated.findViewById<View>(R.id.inboxEmpty)?.visibility == View.VISIBLE }
    }
}
