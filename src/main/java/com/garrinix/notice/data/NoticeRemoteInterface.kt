package com.garrinix.notice.data

import com.draritia.garrinix.gn1
import com.draritia.garrinix.v02
import com.draritia.garrinix.xf0

interface NoticeRemoteInterface {

    /**
     * lastId may be null; getNotices always sends null.
     */
    @xf0("notices")
    fun getNoticesRes(
            @gn1("locale") locale: String,
            @gn1("userType") userType: String,
            @gn1("lastId") lastId: Long?
    ): v02<V1GetNotices>

}
