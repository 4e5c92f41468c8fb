/*
 * Gson model for a search response: the items found, a next-page URL, content and sort filter
 * values, and the searchString and searchSuggestion strings. The lists start null and stay null
 * when their keys are absent.
 */
package com.brabefen.info;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SearchInfo {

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
     * Gson reads this from "relatedItems" or "itemsList", keeping whichever appears last, and
     * always writes it back as "relatedItems".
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
    @SerializedName("searchSuggestion")
    public String searchSuggestion;
    @Expose
    @SerializedName("searchString")
    public String searchString;
    @Expose
    @SerializedName("errors")
    public List<Object> errors = null;

}
