/*
 * Builds the featured playlist categories on a background thread. It collects playlist ids from
 * the country channel's section, only for the seven supported countries, and from a fixed list of
 * music channel sections. It then resolves each section's ids into playlist details with one
 * listPlaylists request per section. The ordered sections are cached after sign-in and delivered
 * through onPostExecute. Every request is blocking, and any failure aborts the whole run with a
 * null result. A 401 on a first attempt sets unauthorized, so onPostExecute restarts the flow
 * through YoutubeAdapter with retried true instead of reporting.
 */
package com.brabefen;

import android.os.AsyncTask;

import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.youtube.model.ChannelSection;
import com.google.api.services.youtube.model.ChannelSectionListResponse;
import com.google.api.services.youtube.model.Playlist;
import com.google.api.services.youtube.model.PlaylistListResponse;
import com.google.firebase.firestore.FirebaseFirestore;

import com.brabefen.cache.ChannelSectionCache;
import com.crashlytics.android.Crashlytics;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class FeaturedCategoriesFetchTask extends AsyncTask<Void, Void, ArrayList> {

    /**
     * Written in doInBackground and read in onPostExecute, which AsyncTask runs after the
     * background work, so the value is seen there. It is set only when retried is false, which
     * limits the chain to a single restart.
     */
    private boolean unauthorized = false;
    private YoutubeAdapter.ResultCallback callback;
    final String country;
    final boolean retried;
    /**
     * Used instead of callback when the task restarts after a 401; YoutubeAdapter passes the same
     * object for both.
     */
    final YoutubeAdapter.ResultCallback retryCallback;
    /**
     * Document name under playlist_categories for the country cache write; it is assigned in
     * doInBackground.
     */
    private String countryCode;

    /**
     * Section ids of the music channel queried in the second request. Their order fixes the order
     * of the music sections in the result.
     */
    private final String[] musicSectionIds = new String[]{
            "UC2pmfLm7iq6Ov1UwYrWYkZA.aqsRo9JYx5M", "UC2pmfLm7iq6Ov1UwYrWYkZA.ebKlgRwnpFY",
            "UC2pmfLm7iq6Ov1UwYrWYkZA.XgM4c0oGu94", "UC2pmfLm7iq6Ov1UwYrWYkZA.0Qj_byWfaX0",
            "UC2pmfLm7iq6Ov1UwYrWYkZA.iJLXf_7B368", "UC2pmfLm7iq6Ov1UwYrWYkZA.MykmTeTiooA",
            "UC2pmfLm7iq6Ov1UwYrWYkZA.Zx4DA4xg9IM"
    };

    /**
     * One section id per supported country, picked by the switch below: US uses element 0, UK
     * element 1, and so on through PL at element 6.
     */
    private final String[] countrySectionIds = new String[]{
            "UCPVhZsC2od1xjGhgEc2NEPQ.Zx4DA4xg9IM", "UCPVhZsC2od1xjGhgEc2NEPQ.nGzAI5pLbMY",
            "UCPVhZsC2od1xjGhgEc2NEPQ.__WLXNpu6u8", "UCPVhZsC2od1xjGhgEc2NEPQ.MykmTeTiooA",
            "UCPVhZsC2od1xjGhgEc2NEPQ.iJLXf_7B368", "UCPVhZsC2od1xjGhgEc2NEPQ.UgY69lf0UCE",
            "UCPVhZsC2od1xjGhgEc2NEPQ.ebKlgRwnpFY",
    };

    /**
     * Sent as a query parameter on every request, so all requests of one run share the same token.
     */
    private String token;

    FeaturedCategoriesFetchTask(final YoutubeAdapter.ResultCallback callback, final String token,
                                final String country, final boolean retried,
                                final YoutubeAdapter.ResultCallback retryCallback){
        this.country = country;
        this.retried = retried;
        this.retryCallback = retryCallback;
        this.callback = callback;
        this.token = token;
    }

    @Override
    protected ArrayList doInBackground(Void... params) {

        // Insertion order is kept: the country section first, then music sections in
        // musicSectionIds order. A put on an existing key keeps the old position but replaces the
        // value.
        Map<String, List<String>> sectionPlaylistIds = new LinkedHashMap<>();
        // Stays null for any country outside the second switch, which skips the country request
        // entirely.
        String countrySectionId = null;

        // Spanish-speaking countries share the Spanish cache document
        countryCode = country;
        // countryCode is used only for the cache path, and only when a country section id was
        // found below.
        switch (countryCode){

            case "MX":
            case "AR":
            case "CO":
            case "ES":
            case "PE":
            case "VE":
            case "CL":
            case "EC":
            case "GT":
            case "CU":
            case "BO":
            case "DO":
            case "HN":
            case "PY":
            case "SV":
            case "NI":
            case "CR":
            case "PR":
            case "PA":
            case "UY":
            case "GQ":
                countryCode = "ES";
                break;
        }

        // Only these seven codes select a country section. A code such as MX matches none of them,
        // so the country request is skipped. Because countrySectionId then stays null, the result
        // is cached in global1 whatever countryCode holds.
        switch (country) {
            case "US":
                countrySectionId = this.countrySectionIds[0];
                break;
            case "UK":
                countrySectionId = this.countrySectionIds[1];
                break;
            case "FR":
                countrySectionId = this.countrySectionIds[2];
                break;
            case "ES":
                countrySectionId = this.countrySectionIds[3];
                break;
            case "DE":
                countrySectionId = this.countrySectionIds[4];
                break;
            case "IT":
                countrySectionId = this.countrySectionIds[5];
                break;
            case "PL":
                countrySectionId = this.countrySectionIds[6];
                break;
        }

        // A failure here returns null before the music request is made, so no partial result
        // without the country section is produced.
        if (countrySectionId != null) {
            try {

                HttpUrl.Builder urlBuilder = new HttpUrl.Builder();
                urlBuilder.scheme("https");
                urlBuilder.host("music-api.example");
                urlBuilder.addPathSegment("ytapi");
                urlBuilder.addQueryParameter("method", "listChannelSections");
                urlBuilder.addQueryParameter("channelId", "UCPVhZsC2od1xjGhgEc2NEPQ");
                urlBuilder.addQueryParameter("token", token);

                HttpUrl url = urlBuilder.build();

                Request request = new Request.Builder().url(url).build();

                Response response = YoutubeAdapter.CLIENT.newCall(request).execute();

                ResponseBody body = response.body();

                if (!response.isSuccessful() || body == null) {
                    response.close();
                    // unauthorized is set before the exception is thrown, so the catch can return
                    // null while onPostExecute still sees the flag and retries.
                    if (response.code() == 401 && !retried) {
                        unauthorized = true;
                    }
                    throw new IOException("Unexpected code " + response.code());
                }

                ChannelSectionListResponse results = GsonFactory.getDefaultInstance()
                        .createJsonParser(body.string())
                        .parseAndClose(ChannelSectionListResponse.class);
                response.close();

                // Only the first section with the wanted id is used. If none matches, the map gets
                // no country entry and the run continues with the music sections.
                for (ChannelSection section : results.getItems()) {
                    if (countrySectionId.equals(section.getId())) {
                        // At most 50 playlist ids are kept per section, so a section with 73 ids
                        // keeps its first 50. subList returns a view backed by the parsed list.
                        if (section.getContentDetails().getPlaylists().size() > 50) {
                            sectionPlaylistIds.put(section.getId(), section.getContentDetails().getPlaylists()
                                    .subList(0, 50));
                        } else {
                            sectionPlaylistIds.put(section.getId(), section.getContentDetails().getPlaylists());
                        }
                        break;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
                return null;
            }
        }

        // The music request always runs, whether or not a country section was found.
        try {

            HttpUrl.Builder urlBuilder = new HttpUrl.Builder();
            urlBuilder.scheme("https");
            urlBuilder.host("music-api.example");
            urlBuilder.addPathSegment("ytapi");
            urlBuilder.addQueryParameter("method", "listChannelSections");
            urlBuilder.addQueryParameter("channelId", "UC2pmfLm7iq6Ov1UwYrWYkZA");
            urlBuilder.addQueryParameter("token", token);

            HttpUrl url = urlBuilder.build();

            Request request = new Request.Builder().url(url).build();

            Response response = YoutubeAdapter.CLIENT.newCall(request).execute();

            ResponseBody body = response.body();

            if (!response.isSuccessful() || body == null) {
                response.close();
                if (response.code() == 401 && !retried) {
                    unauthorized = true;
                }
                // Failures here are handled as in the country request: the run returns null, and a
                // first-attempt 401 is left for onPostExecute to retry.
                throw new IOException("Unexpected code " + response.code());
            }

            ChannelSectionListResponse musicResults = GsonFactory.getDefaultInstance()
                    .createJsonParser(body.string())
                    .parseAndClose(ChannelSectionListResponse.class);
            response.close();

            // The outer loop over musicSectionIds makes the result order follow the array, not the
            // response. Ids missing from the response are skipped.
            for (String musicId : this.musicSectionIds) {
                for (ChannelSection section : musicResults.getItems()) {
                    if (musicId.equals(section.getId())) {
                        if (section.getContentDetails().getPlaylists().size() > 50) {
                            sectionPlaylistIds.put(section.getId(), section.getContentDetails().getPlaylists()
                                    .subList(0, 50));
                        } else {
                            sectionPlaylistIds.put(section.getId(), section.getContentDetails().getPlaylists());
                        }
                        break;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            return null;
        }

        ArrayList<YoutubeChannelSection> sections = new ArrayList<>();

        // Keys come back in insertion order, so the country section, when present, comes first in
        // sections.
        for (String id : sectionPlaylistIds.keySet()){

            // Joins the ids with commas for a single listPlaylists call: ids a, b and c become
            // a,b,c once the trailing comma is cut.
            StringBuilder playlistIds = new StringBuilder();
            for (String pid : sectionPlaylistIds.get(id)) {
                playlistIds.append(pid);
                playlistIds.append(',');
            }

            // A section with no ids leaves the builder empty, so there is no trailing comma to
            // cut.
            if (playlistIds.length() > 1) {
                playlistIds.setLength(playlistIds.length() - 1);
            }

            try {
                HttpUrl.Builder urlBuilder = new HttpUrl.Builder();
                urlBuilder.scheme("https");
                urlBuilder.host("music-api.example");
                urlBuilder.addPathSegment("ytapi");
                urlBuilder.addQueryParameter("method", "listPlaylists");
                urlBuilder.addQueryParameter("playlistId", playlistIds.toString());
                urlBuilder.addQueryParameter("token", token);

                HttpUrl url = urlBuilder.build();

                Request request = new Request.Builder().url(url).build();

                Response response = YoutubeAdapter.CLIENT.newCall(request).execute();

                ResponseBody body = response.body();

                if (!response.isSuccessful() || body == null) {
                    response.close();
                    if (response.code() == 401 && !retried) {
                        unauthorized = true;
                    }
                    throw new IOException("Unexpected code " + response.code());
                }

                PlaylistListResponse results = GsonFactory.getDefaultInstance()
                        .createJsonParser(body.string())
                        .parseAndClose(PlaylistListResponse.class);
                response.close();

                ArrayList<YoutubePlaylist> playlists = new ArrayList<>();
                // Playlists keep the response order. Each item needs a snippet and contentDetails
                // with an item count, since these are read directly; the Long count is narrowed to
                // int.
                for (Playlist item : results.getItems()) {
                    YoutubePlaylist playlist = new YoutubePlaylist();
                    playlist.setPlaylistId(item.getId());
                    playlist.setTitle(item.getSnippet().getTitle());
                    playlist.setItemCount(item.getContentDetails().getItemCount().intValue());
                    if (item.getSnippet().getThumbnails() != null){
                        if (item.getSnippet().getThumbnails().getMedium() != null){
                            playlist.setThumbnail(item.getSnippet().getThumbnails().getMedium().getUrl());
                        }
                        if (item.getSnippet().getThumbnails().getHigh() != null){
                            playlist.setThumbnailHigh(item.getSnippet().getThumbnails().getHigh().getUrl());
                        }
                        else if (item.getSnippet().getThumbnails().getDefault() != null){
                            playlist.setThumbnailHigh(item.getSnippet().getThumbnails().getDefault().getUrl());
                        }
                    }
                    playlists.add(playlist);
                }

                // The map key is used as the section id, so each returned and cached section keeps
                // the channel section id its playlists came from.
                YoutubeChannelSection section = new YoutubeChannelSection();
                section.setId(id);
                section.setPlaylists(playlists);

                sections.add(section);

            } catch (IOException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
                return null;
            }
        }

        // An empty result is neither cached nor returned as a list. The caller gets null, the same
        // as on failure.
        if (sections.size() > 0) {
            // Copied into a local that is never reassigned, because countrySectionId is reassigned
            // above and so cannot be read by the anonymous callback.
            final String capturedSectionId = countrySectionId;
            FirebaseAuthHelper.signIn(new FirebaseAuthHelper.SignInCallback() {
                @Override
                public void onComplete() {
                    // The write runs whenever sign-in completes, independent of when onPostExecute
                    // delivers the result. The document choice mirrors the one
                    // FeaturedCategoriesCacheTask makes when reading.
                    if (capturedSectionId != null) {
                        FirebaseFirestore.getInstance().document("playlist_categories/" + countryCode)
                                .set(new ChannelSectionCache(sections));
                    }
                    else {
                        FirebaseFirestore.getInstance().document("playlist_categories/global1")
                                .set(new ChannelSectionCache(sections));
                    }
                }
            });
        }

        return sections.size() > 0 ? sections : null;
    }

    @Override
    protected void onPostExecute(ArrayList result){
        // Runs on the main thread. After a 401 on the first attempt, the null result is discarded
        // and the whole fetch starts again with retried true, so the caller hears only from the
        // restarted run.
        if (unauthorized) {
            YoutubeAdapter.getFeaturedPlaylistCategoriesYoutube(retryCallback, country, true);
        } else {
            // The id argument is 0 for this request type in both the success and failure cases.
            callback.onResult(result, null, 0);
        }
    }

}
