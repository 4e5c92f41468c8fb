/*
 * Gson model for one entry in the relatedItems lists of the channel, playlist and search models.
 * Fields such as duration, viewCount, subscriberCount and streamCount all sit in the same class,
 * and each is nullable, so an entry whose JSON lacks a key simply leaves that field null. Numeric
 * values use boxed Long for that reason.
 */
package com.brabefen.info;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class StreamInfoItem {

    @Expose
    @SerializedName("infoType")
    public String infoType;
    @Expose
    @SerializedName("name")
    public String name;
    @Expose
    @SerializedName("url")
    public String url;
    @Expose
    @SerializedName("serviceId")
    public Long serviceId;
    @Expose
    @SerializedName("streamType")
    public String streamType;
    @Expose
    @SerializedName("uploaderName")
    public String uploaderName;
    @Expose
    @SerializedName("uploaderUrl")
    public String uploaderUrl;
    @Expose
    @SerializedName("viewCount")
    public Long viewCount;
    @Expose
    @SerializedName("thumbnailUrl")
    public String thumbnailUrl;
    /**
     * Parsed as a nested object holding DateTimeParts and an approximation flag, while
     * textualUploadDate is a separate plain string.
     */
    @Expose
    @SerializedName("uploadDate")
    public UploadDate uploadDate;
    @Expose
    @SerializedName("duration")
    public Long duration;
    @Expose
    @SerializedName("subscriberCount")
    public Long subscriberCount;
    @Expose
    @SerializedName("description")
    public String description;
    @Expose
    @SerializedName("textualUploadDate")
    public String textualUploadDate;
    @Expose
    @SerializedName("streamCount")
    public Long streamCount;
}
