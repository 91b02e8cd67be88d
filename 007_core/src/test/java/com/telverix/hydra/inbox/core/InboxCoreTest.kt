/*
 * Helpers here deliver Hydra pushes through the test host and turn the inbox API's listener calls
 * into plain return values; the two Robolectric tests then drive the inbox through listing,
 * reading, expanding, deleting and switching users. `pushed` waits for each push's notification
 * before it delivers the next. `answer` idles the main looper until the listener has fired, and
 * `inbox` and `unread` are built on it; the UI tests reuse both. The effects of an API call show
 * up later, so each check after a call polls inside awaitQueue.
 */
package com.telverix.hydra.inbox.core

import android.os.Looper
import com.telverix.hydra.android.sdk.HydraAPI
import com.telverix.hydra.android.sdk.HydraTestHost
import com.telverix.hydra.firebase.deliver
import com.telverix.hydra.firebase.dlr
import com.telverix.hydra.firebase.hydraPush
import com.telverix.hydra.firebase.notifications
import com.telverix.hydra.firebase.pushUser
import com.telverix.hydra.inbox.core.listener.OnMessagesAvailableListener
import com.telverix.hydra.inbox.core.listener.UnReadCountListener
import com.telverix.hydra.inbox.core.model.InboxMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Pushes delivered to the signed-in user, one at a time, as Firebase delivers them. */
fun HydraTestHost.pushed(vararg scopes: String) = scopes.forEach { scope ->
    deliver(hydraPush(scope = scope))
    // The notification tagged hydra_<scope> shows that this push was handled, so the next one
    // arrives after it and the newest-first order checked below is fixed.
    awaitQueue { notifications.any { it.tag == "hydra_$scope" } }
}

/** What the inbox API answers, once its listener has been called on the main thread. */
@Suppress("UNCHECKED_CAST")
fun <T> HydraTestHost.answer(ask: ((T) -> Unit) -> Unit): T {
    val answers = mutableListOf<T>()
    ask { answers += it }
    // The listeners answer on the main thread, so the posted callback runs only when the main
    // looper is idled; the wait ends once at least one answer has arrived.
    awaitQueue { shadowOf(Looper.getMainLooper()).idle(); answers.isNotEmpty() }
    // single() fails the test if the listener has fired more than once by this point.
    return answers.single()
}

/**
 * The lambda is wrapped in the listener's fun interface, so the list it hears becomes the answer.
 */
fun HydraTestHost.inbox() = answer<List<InboxMessage>> { HydraInboxCoreApi.getInstance().fetchInboxMessages(app, OnMessagesAvailableListener(it)) }

fun HydraTestHost.unread() = answer<Int> { HydraInboxCoreApi.getInstance().getUnReadMessagesCount(app, UnReadCountListener(it)) }

@RunWith(RobolectricTestRunner::class)
class InboxCoreTest {

    private val api = HydraInboxCoreApi.getInstance()

    @Test
    fun theUsersPushesAreListedNewestFirstReadExpandedAndDeleted() = HydraTestHost { visitorTrackingEnabled = false }.use { host ->
        host.pushUser()
        // Three pushes in this order should come back as s-3, s-2, s-1.
        host.pushed("s-1", "s-2", "s-3")

        val listed = host.inbox()
        assertEquals(listOf("s-3", "s-2", "s-1"), listed.map { it.scope })
        assertEquals("Hello there", listed[0].textContent.message)
        assertEquals("https://shop.example/sale", listed[0].primaryAction?.action)
        assertEquals(3, host.unread())

        // The row is marked read as the UI would mark it, and then the click is tracked; unread
        // should drop from 3 to 2, and a click report should appear.
        api.trackInboxMessageClick(host.app, listed[0].apply { isRead = true })
        host.awaitQueue { unread() == 2 && dlr("push_notification_click").isNotEmpty() }
        api.updateInboxMessageExpandedState(host.app, listed[1], true)
        // listed[1] is s-2, and a fresh fetch shows that its expanded state was kept.
        host.awaitQueue { inbox()[1].isExpanded }
        api.resetAllInboxMessagesExpandStatus(host.app, false)
        host.awaitQueue { inbox().none { it.isExpanded } }

        // listed[2] is s-1, so s-3 and s-2 remain and one delete report is written.
        api.deleteInboxMessage(host.app, listed[2])
        host.awaitQueue { inbox().map { it.scope } == listOf("s-3", "s-2") && dlr("push_notification_delete").size == 1 }
        api.deleteAllInboxMessages(host.app)
        // The two remaining messages add two delete reports to the earlier one, which makes 3.
        host.awaitQueue { inbox().isEmpty() && dlr("push_notification_delete").size == 3 }
    }

    @Test
    fun anotherUserOrAnUnsupportedStateGetsAnEmptyInbox() = HydraTestHost { visitorTrackingEnabled = false }.use { host ->
        val hydra = host.pushUser()
        host.pushed("s-1")
        assertEquals(1, host.inbox().size)

        // Once another user signs in, the first user's messages are no longer listed.
        hydra.pushUserSignin("user-2")
        host.awaitQueue { inbox().isEmpty() }

        hydra.pushUserSignOut("user-2")
        // The wait ends once the user state is neither LEGACY_REGISTERED nor MERGED; in that state
        // the inbox answers with an empty list and an unread count of 0.
        host.awaitQueue { HydraAPI.getDefaultInstance(app)?.getCurrentUserState()?.name !in listOf("LEGACY_REGISTERED", "MERGED") }
        assertEquals(emptyList<InboxMessage>(), host.inbox())
        assertEquals(0, host.unread())
    }
}
