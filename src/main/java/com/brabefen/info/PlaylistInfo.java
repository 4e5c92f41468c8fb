/*
 * Gson model for a playlist response, covering its items, a next-page URL, uploader details, a
 * stream count and image URLs. Numeric fields are boxed Longs and the lists start null, so a reply
 * without those keys leaves them null rather than zero or empty. Only fields marked @Expose are
 * handled when Gson is configured to require that annotation, and every field here carries it.
 */
package com.brabefen.info;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PlaylistInfo {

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
     * Filled from either "relatedItems" or "itemsList"; if both are present, the later one in the
     * JSON wins, and output always uses "relatedItems".
     */
    @Expose
    @SerializedName(value = "relatedItems", alternate = "itemsList")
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
    @SerializedName("uploaderUrl")
    public String uploaderUrl;
    @Expose
    @SerializedName("uploaderName")
    public String uploaderName;
    @Expose
    @SerializedName("streamCount")
    public Long streamCount;
    @Expose
    @SerializedName("uploaderAvatarUrl")
    public String uploaderAvatarUrl;
    @Expose
    @SerializedName("thumbnailUrl")
    public String thumbnailUrl;
    @Expose
    @SerializedName("errors")
    public List<Object> errors = null;

}
