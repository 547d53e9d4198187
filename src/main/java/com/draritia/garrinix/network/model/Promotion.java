/*
 * Gson-mapped promotion record holding an id and start and end dates, read through getters only.
 */
package com.draritia.garrinix.network.model;

import com.google.gson.annotations.Expose;

import java.util.Date;

public class Promotion {
    @Expose
    Date startDate;
    @Expose
    Date endDate;
    @Expose
    String id;

    public Date getEndDate() {
        return endDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public String getId() {
        return id;
    }
}
