/*
 * Gson model for a channel response. Every field is marked @Expose and bound to a JSON key by
 * @SerializedName, so a Gson instance set to require @Expose still reads and writes all of them.
 * Numbers are boxed Longs, and the lists start null, so any key missing from the JSON leaves its
 * field null rather than zero or empty.
 */
package com.brabefen.info;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ChannelInfo {
    @Expose
    @SerializedName("id")
    public String id;
    @Expose
    @SerializedName("url")
    public String url;
    @Expose
    @SerializedName("originalUrl")
    public String originalUrl;
    @Expose
    @SerializedName("name")
    public String name;
    @Expose
    @SerializedName("serviceId")
    public Long serviceId;
    /**
     * When reading, Gson accepts "relatedItems" or "itemsList" and keeps the one that appears
     * last; when writing, it always uses "relatedItems".
     */
    @Expose
    @SerializedName(value = "relatedItems",alternate = "itemsList")
    public List<StreamInfoItem> relatedItems = null;
    @Expose
    @SerializedName("nextPageUrl")
    public String nextPageUrl;
    @Expose
    @SerializedName("contentFilters")
    public List<Object> contentFilters = null;
    @Expose
    @SerializedName("sortFilter")
    public String sortFilter;
    @Expose
    @SerializedName("bannerUrl")
    public String bannerUrl;
    @Expose
    @SerializedName("feedUrl")
    public String feedUrl;
    @Expose
    @SerializedName("subscriberCount")
    public Long subscriberCount;
    @Expose
    @SerializedName("description")
    public String description;
    @Expose
    @SerializedName("avatarUrl")
    public String avatarUrl;
    @Expose
    @SerializedName("errors")
    public List<Object> errors = null;

}
