package com.telverix.hydra.inbox.ui.view

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.VisibleForTesting
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.telverix.hydra.android.sdk.HydraAPI
import com.telverix.hydra.android.sdk.utils.Logger
import com.telverix.hydra.inbox.core.HydraInboxCoreApi
import com.telverix.hydra.inbox.core.model.InboxMessage
import com.telverix.hydra.inbox.ui.R
import com.telverix.hydra.inbox.ui.listView.InboxAdapter
import com.telverix.hydra.inbox.ui.setVisibilityGone
import com.telverix.hydra.inbox.ui.setVisibilityVisible
import com.telverix.hydra.inbox.ui.utils.NotificationCenterLayoutDirectionManager
import com.telverix.hydra.inbox.ui.viewmodel.InboxViewModel
import com.telverix.hydra.inbox.ui.viewmodel.PushMessageListener
import com.telverix.hydra.pushbase.HydraPushApi
import com.google.android.material.appbar.AppBarLayout
import java.util.Locale

class InboxFragment : Fragment() {
    private val tag: String = "InboxFragment"
    private val layoutDirectionManager = NotificationCenterLayoutDirectionManager()

    /**
     * Reference to the ViewModel associated with this Fragment,
     * used to handle and manage In-app inbox messages.
     */
    @VisibleForTesting
    lateinit var viewModel: InboxViewModel

    /**
     * Reference to a adapter used to display a list of inbox messages in a RecyclerView.
     */
    @VisibleForTesting
    lateinit var adapter: InboxAdapter

    /**
     * Reference to a RecyclerView responsible for displaying
     * all inbox messages in a list format within the UI.
     */
    @VisibleForTesting
    lateinit var inboxRecyclerView: RecyclerView

    /**
     * Reference to a TextView that displays a message indicating
     * that no inbox messages are currently available to display.
     */
    @VisibleForTesting
    lateinit var inboxEmptyTextView: TextView

    /**
     * Reference to a TextView used to display the number of
     * unread user inbox messages.
     */
    @VisibleForTesting
    lateinit var unreadNotificationsTextView: TextView

    /**
     * Reference to a TextView representing a button within the Inbox Toolbar
     * that clears all inbox messages.
     */
    @VisibleForTesting
    lateinit var clearAllButton: TextView

    private var swipeTouchHelper: ItemTouchHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this)[InboxViewModel::class.java]
        // Registered once per fragment creation, with the shared PushMessageListener object; the
        // view observes its notificationReceived LiveData.
        HydraPushApi.getInstance().registerPushNotificationListener(PushMessageListener)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view: View = inflater.inflate(R.layout.hydra_inbox_fragment, container, false)

        // Any exception during setup is only logged and the inflated view is still returned, so a
        // failure part way can leave the later views unset and the observers unregistered.
        try {
            // Get the locale from configuration or system
            val configLocale = HydraAPI.defaultConfig?.notificationCenterConfig?.locale
            // A locale set in the notification center config wins; otherwise the first locale of
            // the current resource configuration is used, or the JVM default when that list is
            // empty.
            val locale = configLocale ?: run {
                val config = Configuration(requireContext().resources.configuration)
                // Use modern API for getting locale from configuration
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (config.locales.isEmpty) {
                        Locale.getDefault()
                    } else {
                        config.locales[0]
                    }
                } else {
                    // Fallback for older Android versions
                    @Suppress("DEPRECATION")  // Suppress deprecation warning for fallback
                    config.locale ?: Locale.getDefault()
                }
            }

            // Log locale information for debugging
            Logger.v("InboxFragment.onCreateView() - Config locale: ${configLocale?.language}_${configLocale?.country}")
            Logger.v("InboxFragment.onCreateView() - Using locale: ${locale.language}_${locale.country}, DisplayName: ${locale.displayName}")

            // Get appropriate layout direction for this locale
            val layoutDirection = layoutDirectionManager.getLayoutDirectionForLocale(locale)

            // Log layout direction
            val directionName = if (layoutDirection == View.LAYOUT_DIRECTION_RTL) "RTL" else "LTR"
            Logger.v("InboxFragment.onCreateView() - Setting layout direction: $directionName ($layoutDirection)")

            // Apply layout direction to the root view
            view.layoutDirection = layoutDirection
            Logger.v("InboxFragment.onCreateView() - Root view layoutDirection set to: ${view.layoutDirection}")

            inboxEmptyTextView = view.findViewById(R.id.inboxEmpty)
            inboxRecyclerView = view.findViewById(R.id.inboxRecyclerView)

            // Apply same layout direction to all key views
            inboxRecyclerView.layoutDirection = layoutDirection

            // Log the resulting layout direction to verify it's applied
            Logger.v("InboxFragment.onCreateView() - RecyclerView layoutDirection set to: ${inboxRecyclerView.layoutDirection}")

            val appBarLayout = view.findViewById<AppBarLayout>(R.id.appBarLayout)
            // Null-safe because the layout may have no view with this id.
            appBarLayout?.layoutDirection = layoutDirection

            // Log AppBarLayout layout direction
            Logger.v("InboxFragment.onCreateView() - AppBarLayout layoutDirection set to: ${appBarLayout?.layoutDirection}")

            // Ensure text is properly localized
            inboxEmptyTextView.text = HydraAPI.defaultConfig
                ?.notificationCenterConfig?.localizationStrings?.emptyInboxText
                ?: getString(R.string.inbox_empty_box_text)

            // Must run before observeInboxMessages, because it assigns clearAllButton and
            // unreadNotificationsTextView, which the observers and onMessagesReceived use.
            setUpToolbar(view)
            // A message the adapter reports as read is stored read and reported as clicked, and
            // the unread count is fetched again so the toolbar counter stays current.
            adapter = InboxAdapter(requireContext()) { _, message ->
                viewModel.trackMessageClick(requireContext(), message)
            }
            inboxRecyclerView.adapter = adapter

            val dividerItemDecoration = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
            // If the drawable can't be loaded, the decoration keeps its default divider.
            val drawable = context?.let { ContextCompat.getDrawable(it, R.drawable.inbox_divider) }
            if (drawable != null) {
                dividerItemDecoration.setDrawable(drawable)
            }
            inboxRecyclerView.addItemDecoration(dividerItemDecoration)

            // Starts the first load; the results come back through the LiveData observed in
            // observeInboxMessages.
            viewModel.loadInboxMessages(requireContext())
            viewModel.getUnreadCount(requireContext())

            observeInboxMessages()
        } catch (e: Exception) {
            Logger.v("onCreateView() : $e")
        }
        return view
    }

    @SuppressLint("SetTextI18n")
    private fun observeInboxMessages() {
        // Fires when a push arrives while this view is alive: both the message list and the unread
        // count are reloaded so the list and the toolbar counter agree.
        PushMessageListener.notificationReceived.observe(viewLifecycleOwner) {
            viewModel.loadInboxMessages(requireContext())
            viewModel.getUnreadCount(requireContext())
        }
        // A null or empty list shows the empty text and hides the list and the clear-all button;
        // see onMessagesReceived.
        viewModel.inboxMessages.observe(viewLifecycleOwner) { inboxMessages ->
            onMessagesReceived(inboxMessages)
        }
        // Runs after setUpToolbar has assigned unreadNotificationsTextView, which onCreateView
        // does before observeInboxMessages is called; the count is shown in parentheses, e.g. 3
        // becomes "(3)".
        viewModel.unreadCount.observe(viewLifecycleOwner) { unreadCount ->
            unreadNotificationsTextView.text = "($unreadCount)"
        }
    }

    @VisibleForTesting
    fun onMessagesReceived(inboxMessages: List<InboxMessage>?) {
        try {
            // Null is treated the same as an empty list: empty text shown, list and clear-all
            // button hidden.
            if (inboxMessages.isNullOrEmpty()) {
                setVisibilityGone(inboxRecyclerView, clearAllButton)
                setVisibilityVisible(inboxEmptyTextView)
            } else {
                setVisibilityGone(inboxEmptyTextView)
                setVisibilityVisible(inboxRecyclerView, clearAllButton)
                // The adapter gets its own mutable copy, so swipe deletions change that copy and
                // not the list held by the ViewModel.
                adapter.setInboxList(inboxMessages.toMutableList())
                // Jumps to the first row after the list is replaced, so the top of the refreshed
                // list is in view.
                inboxRecyclerView.scrollToPosition(0)
                // Each non-empty delivery replaces the ItemTouchHelper on the RecyclerView, so
                // only one swipe callback is active at a time.
                attachSwipeToDelete()
            }
        } catch (e: Exception) {
            Logger.v("$tag onMessagesReceived() : $e")
        }
    }

    @VisibleForTesting
    fun attachSwipeToDelete() {
        // Create the swipe callback handler with ItemTouchHelper.SimpleCallback
        // Parameters: dragDirs=0 (no drag), swipeDirs=LEFT (allow left swipe)
        val simpleItemTouchCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

            /**
             * Handle movement callback - not used in this implementation.
             * Required by the interface but drag & drop is not implemented here.
             * Always returns false to indicate no movement was handled.
             *
             * @param recyclerView The RecyclerView being modified
             * @param viewHolder   The ViewHolder being moved
             * @param target       The ViewHolder being moved to
             * @return false since drag & drop is not supported
             */
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false

            /**
             * Handle swipe callback - when user completes swipe gesture.
             * Deletes the item from the list and through the ViewModel when swiped left.
             *
             * @param viewHolder The ViewHolder that was swiped
             * @param direction  The direction of the swipe - LEFT in this implementation
             */
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // Get position of the swiped item
                val position = viewHolder.adapterPosition

                // Remove from adapter's list and get reference to deleted message
                val deletedMessage: InboxMessage? = adapter.deleteMessage(position)

                // Delete the message through the ViewModel
                deletedMessage?.let {
                    viewModel.deleteInboxMessages(requireContext(), it)
                }

                // Handle empty state UI updates
                if (adapter.itemCount == 0) {
                    // Show empty view, hide list and clear button when no items remain
                    setVisibilityVisible(inboxEmptyTextView)
                    setVisibilityGone(inboxRecyclerView, clearAllButton)
                } else {
                    // Show list and clear button, hide empty view when items exist
                    setVisibilityGone(inboxEmptyTextView)
                    setVisibilityVisible(inboxRecyclerView, clearAllButton)
                }
            }
        }

        // Attach the callback to RecyclerView
        swipeTouchHelper?.attachToRecyclerView(null)
        swipeTouchHelper = ItemTouchHelper(simpleItemTouchCallback).also {
            it.attachToRecyclerView(inboxRecyclerView)
        }
    }

    fun setUpToolbar(view: View) {
        val toolbar = view.findViewById<Toolbar>(R.id.hydraToolbar)

        // Get localization settings
        val configLocale = HydraAPI.defaultConfig?.notificationCenterConfig?.locale
        // Same locale choice as onCreateView: config locale, then the first configuration locale,
        // then the JVM default.
        val locale = configLocale ?: run {
            val config = Configuration(requireContext().resources.configuration)
            // Use modern API for getting locale from configuration
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (config.locales.isEmpty) {
                    Locale.getDefault()
                } else {
                    config.locales[0]
                }
            } else {
                // Fallback for older Android versions
                @Suppress("DEPRECATION")  // Suppress deprecation warning for fallback
                config.locale ?: Locale.getDefault()
            }
        }

        // Get appropriate layout direction for this locale
        val layoutDirection = layoutDirectionManager.getLayoutDirectionForLocale(locale)

        // Log toolbar layout direction
        val directionName = if (layoutDirection == View.LAYOUT_DIRECTION_RTL) "RTL" else "LTR"
        Logger.v("InboxFragment.setUpToolbar() - Setting toolbar layout direction: $directionName ($layoutDirection) for locale: ${locale.language}_${locale.country}")

        // Apply layout direction to toolbar
        toolbar.layoutDirection = layoutDirection

        // Log the resulting toolbar layout direction
        Logger.v("InboxFragment.setUpToolbar() - Toolbar layoutDirection set to: ${toolbar.layoutDirection}")

        // Assumes the host is an AppCompatActivity; any other FragmentActivity makes this cast
        // throw.
        activity?.let { fragmentActivity ->
            val activity = (fragmentActivity as AppCompatActivity)
            activity.setSupportActionBar(toolbar)
            activity.supportActionBar?.setHomeButtonEnabled(true)
            activity.supportActionBar?.setDisplayHomeAsUpEnabled(true) // show back button
            // Falls back to the fixed English text when the config has no toolbar title.
            activity.supportActionBar?.title = getLocalizedString(
                HydraAPI.defaultConfig?.notificationCenterConfig?.localizationStrings?.toolbarTitle,
                "Notifications"
            )
        }

        clearAllButton = toolbar.findViewById<TextView>(R.id.clear_all)
        unreadNotificationsTextView = toolbar.findViewById(R.id.unread_notifications)

        // Set properly localized clear all button text
        clearAllButton.text = getLocalizedString(
            HydraAPI.defaultConfig?.notificationCenterConfig?.localizationStrings?.clearAllButtonText,
            R.string.clear_all_button_text
        )

        clearAllButton.setOnClickListener {
            showAlertDialogBox()
        }
    }

    private fun showAlertDialogBox() {
        val alert = AlertDialog.Builder(requireContext())

        val dialogTitle = getLocalizedString(
            HydraAPI.defaultConfig?.notificationCenterConfig?.localizationStrings?.clearAllDialogTitle,
            "Clear All Notifications"
        )
        val dialogMessage = getLocalizedString(
            HydraAPI.defaultConfig?.notificationCenterConfig?.localizationStrings?.clearAllDialogMessage,
            "Are you sure you want to clear/delete all notifications?"
        )
        val positiveButtonText = getLocalizedString(
            HydraAPI.defaultConfig?.notificationCenterConfig?.localizationStrings?.clearAllDialogPositiveButton,
            "YES"
        )
        val negativeButtonText = getLocalizedString(
            HydraAPI.defaultConfig?.notificationCenterConfig?.localizationStrings?.clearAllDialogNegativeButton,
            "NO"
        )

        alert.setTitle(dialogTitle)
        alert.setMessage(dialogMessage)
        // After deletion the empty text is hidden here; the list and the empty state are not
        // changed by this handler directly.
        alert.setPositiveButton(positiveButtonText) {_, _ ->
            Logger.v("showAlertDialogBox: deleting all inbox messages")
            viewModel.deleteAllInboxMessages(requireContext())
            setVisibilityGone(inboxEmptyTextView)
        }
        alert.setNegativeButton(negativeButtonText) { dialog, _ ->
            dialog.cancel()
        }
        val alertDialog: AlertDialog = alert.create()
        // Only the buttons (or back) close the dialog, so a stray tap outside doesn't dismiss the
        // delete prompt.
        alertDialog.setCanceledOnTouchOutside(false)
        alertDialog.show()
    }

    /**
     * Returns the configured string if present, otherwise the given string resource.
     */
    @VisibleForTesting
    fun getLocalizedString(localizedString: String?, defaultStringRes: Int): String {
        val localizedString = localizedString ?: getString(defaultStringRes)
        return localizedString
    }

    /**
     * Returns the configured string if present, otherwise the given fixed text.
     */
    @VisibleForTesting
    fun getLocalizedString(localizedString: String?, defaultString: String): String {
        val localizedString = localizedString ?: defaultString
        return localizedString
    }

    /**
     * Resets the expanded state of all stored messages when the fragment is destroyed.
     * requireContext() throws if the fragment is already detached at this point.
     */
    override fun onDestroy() {
        super.onDestroy()
        HydraInboxCoreApi.getInstance().resetAllInboxMessagesExpandStatus(requireContext(), false)
    }
}
