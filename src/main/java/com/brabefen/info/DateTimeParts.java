/*
 * Gson model that splits a date and time into six numeric parts, each a boxed Long so a key
 * missing from the JSON stays null instead of becoming zero.
 */
package com.brabefen.info;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DateTimeParts {

    @Expose
    @SerializedName("year")
    public Long year;
    @Expose
    @SerializedName("month")
    public Long month;
    @Expose
    @SerializedName("dayOfMonth")
    public Long dayOfMonth;
    @Expose
    @SerializedName("hourOfDay")
    public Long hourOfDay;
    @Expose
    @SerializedName("minute")
    public Long minute;
    @Expose
    @SerializedName("second")
    public Long second;

}
