/*
 * Shows the notices for the current user type as a recycler list of expandable NoticeView rows,
 * and can open one from a deep link. onViewCreated asks the repository for notices, replaces the
 * list on the main thread, refreshes the adapter and then looks for a notice matching the link's
 * key query parameter. Opening a notice only records selectedIndex and rebinds all rows. The bind
 * of that position then clears the index, expands the row and logs an analytics event.
 */
package com.draritia.garrinix

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.draritia.garrinix.control.LinearRecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.Locale

open class NoticePreferenceFragment : BaseFragment() {

    val notices = ArrayList<NoticeData>()
    private val adapter = NoticeAdapter()
    private lateinit var noticeRepository: NoticeRepository
    /**
     * Position waiting to be expanded at its next bind, or -1 when none is pending.
     */
    var selectedIndex = -1

    inner class NoticeAdapter : RecyclerView.Adapter<NoticeViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NoticeViewHolder {
            val noticeView = NoticeView(parent.context, null)
            return NoticeViewHolder(noticeView)
        }

        override fun getItemCount(): Int {
            return notices.size
        }

        override fun onBindViewHolder(holder: NoticeViewHolder, position: Int) {
            if (App.isDebug()) {
                Logger2.debug("NoticeFragment", "onBindViewHolder() position: $position")
            }
            val noticeView = holder.noticeView
            val noticeData = notices[position]
            // A row recycled from another notice starts closed.
            if (noticeView.notice !== noticeData) {
                val content = noticeView.findChildView(R.id.vGroupContent)!!
                // Height 0 collapses the content group before the new notice is bound into the
                // row.
                content.layoutParams = content.layoutParams.apply { height = 0 }
            }
            if (position == selectedIndex) {
                // Cleared before toggling so that later rebinds of the same position do not toggle
                // the row again.
                selectedIndex = -1
                noticeView.toggleContent()
                Analytics.logEvent("view_item", EventParamsBuilder()
                        .put("item_category", "Notice")
                        .put("item_id", noticeData.id.toString())
                        .put("item_name", noticeData.title)
                        .build())
            }
            noticeView.bindNotice(noticeData)
        }
    }

    inner class NoticeViewHolder(var noticeView: NoticeView) : RecyclerView.ViewHolder(noticeView) {
        init {
            // The row is built in code with no parent, so it gets full width and wrap-content
            // height here.
            val lp = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            noticeView.layoutParams = lp
        }
    }

    fun selectNoticeFromLink() {
        activity?.intent?.data?.getQueryParameter("key")?.let { title ->
            notices.forEachIndexed { index, noticeData ->
                if (noticeData.title!!.lowercase(Locale.ENGLISH).contains(title)) {
                    openNotice(index)
                    return
                }
            }
        }
    }

    fun openNotice(index: Int) {
        if (App.isDebug()) {
            Logger2.debug("NoticeFragment", "openIndex() index: $index")
        }
        selectedIndex = index
        adapter.notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // activity!! throws if onCreate runs while activity is null.
        noticeRepository = AppComponent.builder().appModule(AppModule(activity!!)).build().noticeRepository()
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_notice, container, false)
    }

    @SuppressLint("CheckResult")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<LinearRecyclerView>(ControllerIds.noticeList)!!.adapter = adapter
        Analytics.logEvent("view_item_list", EventParamsBuilder()
                .put("item_category", "Notice")
                .build())
        noticeRepository.getNotices(PrefKeys.PermissionChecker.getUserType(activity!!).name)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ n ->
                    if (App.isDebug()) {
                        if (n.isNotEmpty()) {
                            Logger2.debug("NoticeFragment", "getNotices() - doOnSuccess ${n.size}, " +
                                    "first: ${n[0]}")
                        }
                    }
                    notices.clear()
                    notices.addAll(n)
                    adapter.notifyDataSetChanged()
                    // Runs after the list is replaced because the link lookup searches notices; on
                    // error the old list stays and only a log line is written.
                    selectNoticeFromLink()
                }, {
                    Logger2.error(it)
                })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
