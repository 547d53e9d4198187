/*
 * Shows the recorded videos in a two-column grid, grouped by groupId, and lets the user filter
 * them, select several and erase, archive or upload the selection. Filter changes, incoming events
 * and finished actions all end in reloadWithFilter. It builds the groups on an io thread in
 * loadVideoGroups, under a lock shared by every instance, and hands them to the adapter on the
 * main thread. The selection lives in selectedVideos, keyed by each video's startAt; selecting a
 * video starts the contextual action mode, and ending that mode clears the selection. Reloads read
 * views and the adapter that onViewCreated and setupViews create, so they only dispatch once the
 * view exists.
 */
package com.draritia.garrinix.ui.home

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import android.text.style.ImageSpan
import androidx.collection.LongSparseArray
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.draritia.garrinix.AutoApplication
import com.draritia.garrinix.PrefReader
import com.draritia.garrinix.TextFileWriter
import com.draritia.garrinix.NoticeRepository
import com.draritia.garrinix.Logger2
import com.draritia.garrinix.AppComponent
import de.greenrobot.event.EventBus
import com.draritia.garrinix.App
import com.draritia.garrinix.R
import com.draritia.garrinix.model.UpdateVideoEvent
import com.draritia.garrinix.model.Video
import com.draritia.garrinix.model.VideoGroup
import com.draritia.garrinix.model.VideoManager
import com.draritia.garrinix.model.VideosManager
import com.draritia.garrinix.BaseFragment
import com.draritia.garrinix.VideoListAdapter
import com.draritia.garrinix.ActivityHelper
import com.draritia.garrinix.AppModule
import com.draritia.garrinix.DebugLog
import com.draritia.garrinix.UploadInfo
import com.draritia.garrinix.UploadManager
import com.draritia.garrinix.ControllerIds
import com.draritia.garrinix.PrefKeys
import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList
import java.util.concurrent.locks.ReentrantLock

/**
 * Must be hosted by HomeActivity: onCreate casts its context to that type and fails under any
 * other host.
 */
class VideosFragment : BaseFragment() {

    /**
     * Menu item id of the current filter; every reload triggered by events or actions reuses it,
     * so the user's chosen filter persists.
     */
    private var filterId: Int = R.id.menuFilterAll
    private lateinit var activity: HomeActivity
    lateinit var notificationManager: NotificationManager
    lateinit var coordinatorLayout: CoordinatorLayout

    var deleteDialog: AlertDialog? = null
    var eraseDialog: AlertDialog? = null
    private var actionMode: ActionMode? = null
    /**
     * Keyed by Video.startAt, so two videos with the same start time share one slot and the later
     * put replaces the earlier one.
     */
    private val selectedVideos = LongSparseArray<Video>()
    /**
     * Flat sorted list from the most recent load; each load replaces it with a new list, and
     * select-all walks it.
     */
    var videos: MutableList<Video> = ArrayList()

    /**
     * Starts with an empty arguments bundle, so onStart can use arguments!! and store flags in it.
     */
    init {
        arguments = Bundle()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        activity = context as HomeActivity
        notificationManager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Builds a component to obtain the notice repository that observeNoticeBadge queries.
        noticeRepository = AppComponent.builder()
                .appModule(AppModule(activity))
                .build()
                .noticeRepository()

        setHasOptionsMenu(true)
        // Registered for the fragment's whole lifetime, matched by the unregister in onDestroy, so
        // onEvent receives UpdateVideoEvent posts even while stopped.
        EventBus.getDefault().register(this)
    }

    /**
     * Builds the confirmation dialog once and reuses it until OK is pressed; the OK handler nulls
     * the field so the next call builds a fresh one. If VideosManager.deleteAll returns false, the
     * nothing-selected message is shown instead of success.
     */
    fun confirmDeleteAll() {
        if (deleteDialog == null) {
            deleteDialog = ActivityHelper.createReallyDeleteDialog(getActivity())
                    .setPositiveButton(getString(android.R.string.ok)) { _, _ ->
                        if (VideosManager.deleteAll()) {
                            reloadWithFilter(filterId)
                            finishActionMode()
                            AutoApplication.showSnackbar(coordinatorLayout, R.string.toast_erase_success)
                        } else {
                            AutoApplication.showSnackbar(coordinatorLayout, R.string.toast_nothing_selected)
                        }
                        deleteDialog = null
                    }
                    .create()
        }

        deleteDialog!!.show()
    }

    /**
     * The subscription result is not kept, hence the lint suppression, and the empty error handler
     * leaves the badge unchanged on failure; each onStart subscribes again.
     */
    @SuppressLint("CheckResult")
    fun observeNoticeBadge() {
        noticeRepository.hasNewNotice(PrefKeys.PermissionChecker.getUserType(activity).name)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { res ->
                    noticeBadgeChanged(res)
                }) { }
    }

    /**
     * Uses the base class view when it provides one, otherwise inflates fragment_videos;
     * onViewCreated casts the root to CoordinatorLayout, so that layout's root must be one.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return super.onCreateView(inflater, container, savedInstanceState)
                ?: inflater.inflate(R.layout.fragment_videos, container, false)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_videos, menu)

        // The map item's checked state mirrors PRF_SHOW_MAP, which defaults to true when never
        // stored.
        menuMapItem = menu.findItem(R.id.menuMap)
        menuMapItem.isCheckable = true
        if (PrefReader.getBoolean("PRF_SHOW_MAP", true)) {
            menuMapItem.isChecked = true
        }
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Called by EventBus for each UpdateVideoEvent; the reload keeps the current filter.
     */
    fun onEvent(event: UpdateVideoEvent) {
        reloadWithFilter(filterId)
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menuEdit -> startActionMode()
            R.id.menuMap -> {
                // Flips the check, stores it under the same key onCreateOptionsMenu reads, then
                // reloads the list.
                menuMapItem.isChecked = !menuMapItem.isChecked
                PrefKeys.edit2()
                        .putBoolean("PRF_SHOW_MAP", menuMapItem.isChecked)
                        .apply()
                reloadWithFilter(filterId)
            }
            R.id.menuSelectAll -> {
                // Each call updates the selection; the first one starts the action mode and every
                // call refreshes its count title.
                for (video in videos) {
                    setVideoSelected(video, true)
                }
            }

            R.id.menuDeleteAll -> confirmDeleteAll()

            // Any filter item becomes the new filterId through reloadWithFilter; unknown ids go to
            // the base class, whose result is returned.
            R.id.menuFilterAll, R.id.menuFilterStandard, R.id.menuFilterAccident, R.id.menuFilterArchive,
            R.id.menuFilterNotArchive -> reloadWithFilter(item.itemId)

            R.id.menuGuide -> activity.showGuideIfNeeded(true)
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onStart() {
        super.onStart()
        if (App.isDebug()) {
            DebugLog.begin("VideosFragment.onStart()")
        }

        notificationManager.cancel(39188)

        // The rating prompt runs once per bundle. With play at 1000 ms and start at 12500 ms, diff
        // is 11500 > 10000, so the snackbar shows. At 8000 ms, diff is 7000 and nothing shows, but
        // KEY_RATING_SHOWN is still set, so it is never retried. A missing KEY_PLAY_MILLIS
        // defaults to now, giving diff about 0.
        val arguments = arguments!!
        if (arguments.containsKey("KEY_PLAY_CLICKED") && !arguments.containsKey("KEY_RATING_SHOWN")) {
            val playMillis = arguments.getLong("KEY_PLAY_MILLIS", System.currentTimeMillis())
            val diff = System.currentTimeMillis() - playMillis
            if (diff > 10000L) {
                showRatingSnackbar()
            }
            arguments.putBoolean("KEY_RATING_SHOWN", true)
            arguments.remove("KEY_PLAY_CLICKED")
            arguments.remove("KEY_PLAY_MILLIS")
        }

        // Reloads on start only when nothing is selected, since loadVideoGroups clears the
        // selection and would otherwise wipe one made before the fragment stopped.
        if (selectedVideos.size() == 0) {
            for (i in 0 until selectedVideos.size()) {
                val video = selectedVideos.valueAt(i)
                video.isSelected = false
            }
            selectedVideos.clear()
            reloadWithFilter(filterId)
        }

        observeNoticeBadge()
        if (App.isDebug()) {
            DebugLog.end("VideosFragment.onStart()")
        }
    }

    /**
     * Dismisses open dialogs when the fragment stops; deleteDialog stays assigned, so
     * confirmDeleteAll shows that same dialog again later.
     */
    override fun onStop() {
        ActivityHelper.dismissDialog(deleteDialog)
        ActivityHelper.dismissDialog(eraseDialog)
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Keeps the root as the anchor for every snackbar this fragment shows.
        coordinatorLayout = view as CoordinatorLayout

        requireView().findViewById<FloatingActionButton>(ControllerIds.fab).setOnClickListener {
            openRatingPage()
        }

        setupViews()
    }

    /**
     * The layout manager and adapter must be in place before reloadWithFilter, because
     * dispatchVideoGroups writes into listAdapter.
     */
    fun setupViews() {
        if (App.isDebug()) {
            DebugLog.begin("VideosFragment.afterViews()")
        }
        requireView().findViewById<ListHeaderView>(ControllerIds.listHeader).activity = getActivity()
        requireView().findViewById<RecyclerView>(ControllerIds.recycler).layoutManager = GridLayoutManager(getActivity(), 2)

        listAdapter = VideoListAdapter(requireView().findViewById<RecyclerView>(ControllerIds.recycler))
        requireView().findViewById<RecyclerView>(ControllerIds.recycler).adapter = listAdapter

        reloadWithFilter(filterId)
        if (App.isDebug()) {
            DebugLog.end("VideosFragment.afterViews()")
        }
    }

    /**
     * Assigned in setupViews; loadVideoGroups returns null while there is no view, so dispatch
     * does not reach this before it is set.
     */
    private lateinit var listAdapter: VideoListAdapter
    private lateinit var noticeRepository: NoticeRepository


    /**
     * Looked up on every access; startActionMode attaches the contextual mode to this toolbar.
     */
    val toolbar: Toolbar
        get() = requireView().findViewById<Toolbar>(ControllerIds.toolbar)

    val isActionModeActive: Boolean
        get() = actionMode != null

    private lateinit var menuMapItem: MenuItem
    /**
     * Routes action clicks to the selection actions. Destroying the mode clears the selection and
     * nulls actionMode, which lets startActionMode begin a new one. onPrepareActionMode returns
     * false because the menu never changes after creation.
     */
    private val actionModeCallback = object : ActionMode.Callback {
        override fun onActionItemClicked(actionMode: ActionMode, menuItem: MenuItem): Boolean {
            when (menuItem.itemId) {
                R.id.menuEraseSelected -> eraseSelected()
                R.id.menuArchiveSelected -> archiveSelected(true)
                R.id.menuNotArchiveSelected -> archiveSelected(false)
                R.id.menuUpload -> uploadSelected()
            }
            return true
        }

        override fun onCreateActionMode(actionMode: ActionMode, menu: Menu): Boolean {
            if (App.isDebug()) {
                Logger2.debug(BaseFragment.logTag(), "onCreateActionMode()")
            }
            getActivity()!!.menuInflater.inflate(R.menu.menu_videos_action, menu)
            return true
        }

        override fun onDestroyActionMode(actionMode: ActionMode) {
            clearSelection()
            if (App.isDebug()) {
                Logger2.debug(BaseFragment.logTag(), "onDestroyActionMode()")
            }
            this@VideosFragment.actionMode = null
        }

        override fun onPrepareActionMode(actionMode: ActionMode, menu: Menu): Boolean {
            return false
        }
    }

    /**
     * Finishing an active mode first clears the selection through onDestroyActionMode, so no
     * selection carries over to the new items.
     */
    private fun dispatchVideoGroups(vgs: List<VideoGroup>) {
        if (App.isDebug()) {
            Logger2.debug(BaseFragment.logTag(), "dispatchVideoGroups() ${vgs.size}")
            DebugLog.begin("VideosFragment.dispatchVideoGroups()")
        }
        if (actionMode != null) {
            actionMode!!.finish()
        }
        listAdapter.setItems(vgs)
        if (App.isDebug()) {
            DebugLog.end("VideosFragment.dispatchVideoGroups()")
        }
    }

    fun finishActionMode() {
        if (actionMode != null) {
            if (App.isDebug()) {
                Logger2.debug(BaseFragment.logTag(), "finishActionMode()")
            }
            actionMode!!.finish()
        }
    }

    /**
     * The lambda reads this.filterId when it runs, so if another reload changes it first, both
     * loads use the newer filter. A null result means the view was gone and is dropped.
     */
    fun reloadWithFilter(filterId: Int) {
        this.filterId = filterId
        Maybe.fromCallable { loadVideoGroups(this.filterId) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { vgs ->
                    if (vgs != null) {
                        dispatchVideoGroups(vgs)
                    }
                })
    }

    /**
     * The lock lives in the companion, so loads from any instance run one at a time and never
     * interleave their rebuilding of videos and the selection.
     */
    fun loadVideoGroups(filterId: Int): List<VideoGroup>? {
        filterLock.lock()
        try {
            videos = ArrayList()
            clearSelection()

            // Accident and standard split the videos by type; archive and not-archive split them
            // by isKept; any other id, including menuFilterAll, takes all of them.
            when (filterId) {
                R.id.menuFilterAccident -> {
                    for (video in VideosManager.videoMap.values) {
                        if (video.type === Video.Type.ACCIDENT) {
                            videos.add(video)
                        }
                    }
                }
                R.id.menuFilterArchive -> {
                    for (video in VideosManager.videoMap.values) {
                        if (video.isKept) {
                            videos.add(video)
                        }
                    }
                }
                R.id.menuFilterNotArchive -> {
                    for (video in VideosManager.videoMap.values) {
                        if (!video.isKept) {
                            videos.add(video)
                        }
                    }
                }
                R.id.menuFilterStandard -> {
                    for (video in VideosManager.videoMap.values) {
                        if (video.type !== Video.Type.ACCIDENT) {
                            videos.add(video)
                        }
                    }
                }
                else -> {
                    videos.addAll(VideosManager.videoMap.values)
                }
            }
            // Uses Video's natural ordering. The grouping loop starts a new group whenever a
            // video's groupId differs from the current group's id, so videos of one group must
            // sort next to each other to land in one group.
            videos.sort()

            val vgs = ArrayList<VideoGroup>()

            var vg: VideoGroup? = null
            for (video in videos) {
                if (vg == null || vg.id != video.groupId) {
                    vg = VideoGroup()
                    vgs.add(vg)
                }
                vg.addVideo(video)
            }

            // The view may already be gone when this runs in the background
            val listView = view?.findViewById<RecyclerView>(ControllerIds.recycler)
            // When the view is gone, the text writer is flushed and null is returned so the caller
            // skips dispatch; flush failures are only logged.
            if (listView == null) {
                try {
                    TextFileWriter.instance.flush()
                } catch (e: Throwable) {
                    Logger2.error(e)
                }
                return null
            } else {
                return vgs
            }
        } finally {
            filterLock.unlock()
        }
    }

    fun openRatingPage() {
        ActivityHelper.openIntentOrBrowser(getActivity())
    }

    /**
     * Position 0 also expands the app bar, so the first item is not hidden under a collapsed
     * header.
     */
    fun scrollToPosition(position: Int) {
        if (position == 0) {
            requireView().findViewById<AppBarLayout>(ControllerIds.appBar)!!.setExpanded(true)
        }

        val layoutManager = requireView().findViewById<RecyclerView>(ControllerIds.recycler)!!.layoutManager
        layoutManager!!.scrollToPosition(position)
    }

    /**
     * An empty map ends the action mode; a selection starts it if needed; the title then shows the
     * count. A deselect that leaves items selected requires the mode to be active already. Ending
     * the mode runs clearSelection before video.setSelected, which then sets this video's flag
     * after the clear.
     */
    fun setVideoSelected(video: Video, select: Boolean) {
        if (select) {
            selectedVideos.put(video.startAt, video);
        } else {
            selectedVideos.remove(video.startAt);
        }
        if (selectedVideos.isEmpty()) {
            finishActionMode()
        } else {
            if (select) {
                startActionMode()
            }
            actionMode!!.title = selectedVideos.size().toString()
        }

        video.setSelected(select)
        if (App.isDebug()) {
            Logger2.debug(BaseFragment.logTag(), "setVideoSelected() video: ${video.filePath}, isSelected? $select")
        }
    }

    fun showRatingSnackbar() {
        // The snackbar lasts 10000 ms; tapping it dismisses it, records KEY_RATING_CLICKED and
        // opens the same page as the floating button.
        val snackbar = Snackbar.make(coordinatorLayout, getString(R.string.dialog_rating), 10000)
        val sbView = snackbar.view
        sbView.setOnClickListener {
            snackbar.dismiss()

            PrefKeys.edit2().putBoolean("KEY_RATING_CLICKED", true).apply()
            ActivityHelper.openIntentOrBrowser(getActivity())
        }
        sbView.setBackgroundColor(ContextCompat.getColor(activity, R.color.auto_indigo_dark))
        snackbar.show()
    }

    /**
     * Starts a mode only when none is active, so repeated selections reuse one mode.
     */
    fun startActionMode() {
        if (actionMode == null) {
            if (App.isDebug()) {
                Logger2.debug(BaseFragment.logTag(), "startActionMode()")
            }
            actionMode = toolbar.startActionMode(actionModeCallback)
        }
    }

    /**
     * Returns early when the view is gone, since the notice result arrives asynchronously and may
     * come after the view is destroyed.
     */
    private fun noticeBadgeChanged(res: Boolean) {
        if (view?.findViewById<ImageView>(ControllerIds.noticeBadge) == null) return
        val visibility = requireView().findViewById<ImageView>(ControllerIds.noticeBadge).visibility
        requireView().findViewById<ImageView>(ControllerIds.noticeBadge).visibility = if (res) View.VISIBLE else View.GONE
        // Only a change in badge visibility touches the drawer item's title.
        if (visibility != requireView().findViewById<ImageView>(ControllerIds.noticeBadge).visibility) {
            val item = activity.findViewById<NavigationView>(R.id.menu).menu.findItem(R.id.menuNotice)
            if (res) {
                // The trailing "$" is a placeholder that the image span draws over: "Notice"
                // becomes "Notice $", length 8, and the span covers index 7 only.
                val noticeTitle = getString(R.string.notice) + " $"
                val s = SpannableStringBuilder(noticeTitle)
                s.setSpan(ImageSpan(activity, R.drawable.circle_red_small),
                        s.length - 1, s.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                item.title = s;
            } else {
                item.setTitle(R.string.notice)
            }
        }
    }

    /**
     * Videos without a youtubeUrl are queued in one uploadVideos call. The already-uploaded
     * message appears only when every selected video has one. Example: three selected with one
     * uploaded gives two tasks and no message. The mode ends and the list reloads in every case
     * except an empty selection.
     */
    fun uploadSelected() {
        if (selectedVideos.isEmpty()) {
            AutoApplication.showSnackbar(coordinatorLayout, R.string.toast_nothing_selected)
            return
        }

        val notUploaded = ArrayList<Video>(selectedVideos.size())
        var alreadyUploaded = false
        for (i in 0 until selectedVideos.size()) {
            val video = selectedVideos.valueAt(i)
            if (video.youtubeUrl == null) {
                notUploaded.add(video)
            } else {
                alreadyUploaded = true
            }
        }
        if (notUploaded.isNotEmpty()) {
            val tasks = ArrayList<UploadInfo>(notUploaded.size)
            for (video in notUploaded) {
                if (video.youtubeUrl == null) {
                    tasks.add(UploadManager.buildUploadInfo(video))
                }
            }
            UploadManager.uploadVideos(*tasks.toTypedArray())
        } else if (alreadyUploaded) {
            AutoApplication.showSnackbarMessage(coordinatorLayout, "Already uploaded.")
        }
        finishActionMode()
        reloadWithFilter(filterId)
    }

    /**
     * Only videos whose isKept differs are changed and saved. The snackbar reports the requested
     * state even when nothing changed.
     */
    fun archiveSelected(keep: Boolean) {
        if (selectedVideos.isEmpty()) {
            AutoApplication.showSnackbar(coordinatorLayout, R.string.toast_nothing_selected)
            return
        }

        for (i in 0 until selectedVideos.size()) {
            val video = selectedVideos.valueAt(i)
            if (video.isKept != keep) {
                video.isKept = keep
                video.save()
            }
        }
        AutoApplication.showSnackbar(coordinatorLayout, if (keep) R.string.toast_archive else R.string.toast_archive_not)
        finishActionMode()
        reloadWithFilter(filterId)
    }


    /**
     * Unmarks each selected video before emptying the map, so no item keeps its selected flag
     * after leaving the map.
     */
    fun clearSelection() {
        if (selectedVideos.size() != 0) {
            for (i in 0 until selectedVideos.size()) {
                val video = selectedVideos.valueAt(i)
                video.setSelected(false)
            }
        }
        selectedVideos.clear()
    }

    /**
     * Nothing is deleted until OK is pressed, and the loop reads the selection at that moment. The
     * success message follows once every deleteAsync call returns; the failure message appears
     * only if one throws. The reload that follows in both cases ends the action mode through
     * dispatchVideoGroups.
     */
    fun eraseSelected() {
        if (selectedVideos.isEmpty()) {
            AutoApplication.showSnackbar(coordinatorLayout, R.string.toast_nothing_selected)
            return
        }

        eraseDialog = ActivityHelper.createDeleteDialog(getActivity())
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    try {
                        for (i in 0 until selectedVideos.size()) {
                            val video = selectedVideos.valueAt(i)
                            VideoManager.deleteAsync(video)
                        }
                        AutoApplication.showSnackbar(coordinatorLayout, R.string.toast_erase_success)
                    } catch (e: Exception) {
                        AutoApplication.showSnackbar(coordinatorLayout, R.string.toast_erase_fail)
                    }

                    reloadWithFilter(filterId)
                }.create()

        eraseDialog!!.show()
    }

    companion object {
        /**
         * Shared by all instances of this fragment, serializing every loadVideoGroups call.
         */
        private val filterLock = ReentrantLock()
    }
}
