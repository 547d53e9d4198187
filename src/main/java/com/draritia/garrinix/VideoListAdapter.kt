/*
 * Flattens VideoGroup lists into one list, in which each group object is followed by its videos,
 * and shows it in a RecyclerView with two view types: a header with a date and a VideoItemView
 * row. On a GridLayoutManager the span lookup reads the same list, so headers fill a whole row.
 * setItems rebuilds the whole list and redraws every item.
 */
package com.draritia.garrinix

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.draritia.garrinix.model.Video
import com.draritia.garrinix.model.VideoGroup
import java.text.DateFormat

/**
 * The home screen's list: each group of videos under a header with the group's date, followed by
 * its videos. On a grid the header takes the whole row.
 */
class VideoListAdapter(recyclerView: RecyclerView) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /** Headers (VideoGroup) and rows (Video) in list order. */
    private val items = ArrayList<Any>()
    /**
     * The default locale's date style, created once; it formats a start time given in epoch
     * milliseconds.
     */
    private val dateFormat = DateFormat.getDateInstance()

    init {
        // The layout manager must already be set on recyclerView when the adapter is built; one
        // set later gets no span lookup.
        val layoutManager = recyclerView.layoutManager
        if (layoutManager is GridLayoutManager) {
            layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                // With spanCount 3, a header takes all 3 cells and each video takes 1.
                override fun getSpanSize(position: Int): Int =
                        if (items[position] is VideoGroup) layoutManager.spanCount else 1
            }
        }
    }

    fun setItems(groups: List<VideoGroup>) {
        // Groups A (2 videos) and B (1 video) give [A, a1, a2, B, b1], which is 5 items.
        items.clear()
        for (group in groups) {
            items.add(group)
            items.addAll(group.items)
        }
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int =
            if (items[position] is VideoGroup) TYPE_GROUP else TYPE_VIDEO

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == TYPE_GROUP) {
            GroupViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_video_group, parent, false))
        } else {
            val itemView = VideoItemView(parent.context, null)
            // The row view is made in code, so it needs layout params to stretch across its cell.
            itemView.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            VideoViewHolder(itemView)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        if (holder is VideoViewHolder) {
            holder.videoItemView.bindVideo(item as Video)
        } else if (holder is GroupViewHolder) {
            val group = item as VideoGroup
            // Each group must hold at least one video, because the header shows the date of its
            // first video's startAt.
            holder.textDate.text = dateFormat.format(group.items[0].startAt)
        }
    }

    class VideoViewHolder(val videoItemView: VideoItemView) : RecyclerView.ViewHolder(videoItemView)

    class GroupViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val textDate: TextView = view.findViewById(R.id.textGroupDate)
    }

    companion object {
        private const val TYPE_GROUP = 0
        private const val TYPE_VIDEO = 1
    }
}
