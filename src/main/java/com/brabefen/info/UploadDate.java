/*
 * Gson model pairing a DateTimeParts value with a nullable Boolean read from the isApproximation
 * key.
 */
package com.brabefen.info;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UploadDate {

    @Expose
    @SerializedName("date")
    public DateTimeParts date;
    @Expose
    @SerializedName("isApproximation")
    public Boolean isApproximation;

}
