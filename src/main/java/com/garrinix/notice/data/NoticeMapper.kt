/*
 * Copies each V1Notice's id, title, content and updatedAt into a NoticeData, keeping list order.
 */
package com.garrinix.notice.data

import com.draritia.garrinix.NoticeData

internal class NoticeMapper {

    fun transform(dtoNotices: List<V1Notice>): List<NoticeData> {
        val noticeList = ArrayList<NoticeData>()
        for (n in dtoNotices) {
            noticeList.add(NoticeData(n.id, n.title, n.content, n.updatedAt))
        }
        return noticeList
    }

}
