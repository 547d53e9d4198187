/*
 * Immutable holder of one notice's id, HTML title and content, and date.
 */
package com.draritia.garrinix;

import java.util.Date;

/** One notice as the notice list shows it: title and content are HTML. */
public class NoticeData {
    private final long id;
    private final String title;
    private final String content;
    /**
     * Date is mutable, and the same object passed in is kept and returned rather than a copy.
     */
    private final Date date;

    public NoticeData(long id, String title, String content, Date date) {
        this.id = id;
        this.title = title;
        this.content = content;
        this.date = date;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public Date getDate() {
        return date;
    }

    @Override
    public String toString() {
        // Content is left out so log lines stay short even for long HTML bodies.
        return "NoticeData(id=" + id + ", title=" + title + ", date=" + date + ")";
    }
}
