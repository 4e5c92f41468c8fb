/*
 * Keeps the user's favorite playlists, favorite channels, local playlists and watch history in
 * static fields, and persists each as JSON under its own preferences key. loadPlaylists fills all
 * four, first converting any older stored format. The dialogs and addToHistory then edit the lists
 * in place, save the matching key and broadcast action_ui_update so screens refresh. Converting
 * old local playlists is asynchronous: each one is fetched over the network into an indexed slot.
 * Only when every slot has reported is the list replaced and saved, with isLoading true in
 * between.
 */
package com.brabefen;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Static store of the user's playlists, kept as JSON strings in the "com.brabefen.settings"
 * preferences. loadPlaylists must run before any getter, dialog or addToHistory, since every field
 * starts null.
 */
public class PlaylistManager {

    /**
     * The getters hand out these lists by reference, so callers edit them directly and must then
     * call the matching save method to persist.
     */
    private static ArrayList<YoutubePlaylist> favoritePlaylists;
    private static ArrayList<LocalPlaylistV2> localPlaylists;
    private static ArrayList<YoutubeChannelV2> favoriteChannels;
    private static LocalPlaylistV2 historyPlaylist;

    /**
     * True from the start of the old local playlist conversion until its last playlist reports.
     * isLoading exposes this flag.
     */
    private static boolean loadingLocal;
    /**
     * Counts conversion reports; the conversion finishes when this count equals the number of old
     * playlists.
     */
    private static int loadedCount;
    /**
     * Holds one slot per old local playlist, by original index, so the converted list keeps the
     * old order whatever order the fetches finish in.
     */
    private static LocalPlaylistV2[] localPlaylistSlots;

    /**
     * Shared between the single-choice listener and the OK button of the add dialog. It is reset
     * to 0 each time the dialog opens, to match the preselected first item.
     */
    private static int selectedIndex;
    private static Gson gson = new Gson();
    /**
     * Used only for the conversion requests; every call goes through the BackendAddress
     * interceptor.
     */
    private static final OkHttpClient httpClient = new OkHttpClient.Builder().addInterceptor(new BackendAddress()).build();

    static ArrayList<YoutubePlaylist> getFavoritePlaylists() {
        return favoritePlaylists;
    }

    static ArrayList<LocalPlaylistV2> getLocalPlaylists() {
        return localPlaylists;
    }

    static ArrayList<YoutubeChannelV2> getFavoriteChannels() {
        return favoriteChannels;
    }

    static LocalPlaylistV2 getHistoryPlaylist() {
        return historyPlaylist;
    }

    static boolean isLoading() {
        return loadingLocal;
    }

    /**
     * Replaces the reference without saving; call saveFavoritePlaylists afterwards to persist the
     * change.
     */
    static void setFavoritePlaylists(ArrayList<YoutubePlaylist> favoritePlaylists) {
        PlaylistManager.favoritePlaylists = favoritePlaylists;
    }

    /**
     * Replaces the reference without saving; call saveLocalPlaylists afterwards to persist the
     * change.
     */
    static void setLocalPlaylists(ArrayList<LocalPlaylistV2> localPlaylists) {
        PlaylistManager.localPlaylists = localPlaylists;
    }

    static void saveLocalPlaylists(Context context) {
        // Serializes the whole list each time, so every small edit rewrites the full key.
        context.getSharedPreferences("com.brabefen.settings", Context.MODE_PRIVATE).edit().putString("local_playlists_v2", gson.toJson(localPlaylists)).apply();
    }

    /**
     * Replaces the reference without saving; call saveFavoriteChannels afterwards to persist the
     * change.
     */
    static void setFavoriteChannels(ArrayList<YoutubeChannelV2> favoriteChannels) {
        PlaylistManager.favoriteChannels = favoriteChannels;
    }

    static void saveFavoritePlaylists(Context context) {
        context.getSharedPreferences("com.brabefen.settings", Context.MODE_PRIVATE).edit().putString("favorite_playlists_v2", gson.toJson(favoritePlaylists)).apply();
    }

    private static void saveHistoryPlaylist(Context context) {
        context.getSharedPreferences("com.brabefen.settings", Context.MODE_PRIVATE).edit().putString("history_playlist_v2", gson.toJson(historyPlaylist)).apply();
    }

    static void saveFavoriteChannels(Context context) {
        context.getSharedPreferences("com.brabefen.settings", Context.MODE_PRIVATE).edit().putString("favorite_artists_v2", gson.toJson(favoriteChannels)).apply();
    }

    static void showAddToPlaylistDialog(final Context context, final YoutubeSong song) {

        // With no playlists there is nothing to choose from, so the user goes straight to naming a
        // new playlist that will hold the song.
        if (localPlaylists.size() == 0) {
            showCreatePlaylistDialog(context, song);
            return;
        }
        final CharSequence[] items = new CharSequence[localPlaylists.size()];
        for (int i = 0; i < localPlaylists.size(); i++) {
            items[i] = localPlaylists.get(i).getTitle();
        }
        selectedIndex = 0;
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle(R.string.dialog_playlist_add_title);
        builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                selectedIndex = i;
            }
        });
        builder.setPositiveButton(R.string.dialog_playlist_add_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (selectedIndex != -1) {
                    LocalPlaylistV2 playlist = localPlaylists.get(selectedIndex);
                    // The song is inserted first in the playlist, so the newest addition shows at
                    // the top.
                    playlist.getVideos().add(0, song);
                    // Removing and then adding at index 0 moves the chosen playlist to the front:
                    // picking C from [A,B,C] gives [C,A,B].
                    localPlaylists.remove(playlist);
                    localPlaylists.add(0, playlist);
                    saveLocalPlaylists(context);

                    Intent intent = new Intent();
                    intent.setAction("action_ui_update");
                    // Screens listening for action_ui_update redraw from the updated static lists.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }
        });
        builder.setNegativeButton(R.string.dialog_playlist_add_cancel, null);
        // Opens the naming dialog for the same song once this dialog's button closes it.
        builder.setNeutralButton(R.string.dialog_playlist_add_create_new, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                showCreatePlaylistDialog(context, song);
            }
        });
        Dialog dialog = builder.create();
        // When the player runs as an activity, the dialog shows in the app's own window. Otherwise
        // the context may have no activity window, so the dialog is given a system overlay window
        // type.
        if (PlayerLauncher.isPipSupported()) {
            dialog.show();
        } else {
            // Show as an overlay window, falling back to a toast window on older versions
            int windowType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            try {
                dialog.getWindow().setType(windowType);
                dialog.show();
            } catch (WindowManager.BadTokenException e) {
                // On API 26 and later the failure is swallowed and no dialog appears; only older
                // versions retry with a toast window type.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_TOAST);
                    dialog.show();
                }
            }
        }
    }

    private static void showCreatePlaylistDialog(final Context context, final YoutubeSong song) {
        TextInputLayout view = (TextInputLayout)LayoutInflater.from(context).inflate(R.layout.playlist_dialog_content, null, false);
        view.setHint(context.getResources().getString(R.string.dialog_playlist_create_title));
        final TextInputEditText input = view.findViewById(R.id.input);
        input.setSingleLine();
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setView(view);
        builder.setPositiveButton(R.string.dialog_playlist_add_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An empty name is ignored and the dialog just closes. A name of only spaces is
                // accepted.
                if (!input.getText().toString().isEmpty()) {
                    LocalPlaylistV2 playlist = new LocalPlaylistV2();
                    playlist.setTitle(input.getText().toString());
                    playlist.getVideos().add(song);
                    // The new playlist goes to the front, matching the order that the add dialog
                    // produces.
                    localPlaylists.add(0, playlist);
                    saveLocalPlaylists(context);

                    Intent intent = new Intent();
                    intent.setAction("action_ui_update");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }
        });
        builder.setNegativeButton(R.string.dialog_playlist_add_cancel, null);
        Dialog dialog = builder.create();
        // Uses the same window handling as the add dialog: an overlay type when the player is not
        // an activity, and a toast-type retry below API 26.
        if (PlayerLauncher.isPipSupported()) {
            dialog.show();
        } else {
            int windowType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            try {
                dialog.getWindow().setType(windowType);
                dialog.show();
            } catch (WindowManager.BadTokenException e) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_TOAST);
                    dialog.show();
                }
            }
        }
    }

    static void addToHistory(Context context, YoutubeSong song) {
        // Keeps the newest entry first and caps the history at 50: adding a 51st song drops the
        // oldest, which is the last entry.
        historyPlaylist.getVideos().add(0, song);
        if (historyPlaylist.getVideos().size() > 50) {
            historyPlaylist.getVideos().remove(historyPlaylist.getVideos().size() - 1);
        }
        // The whole history is rewritten on every addition.
        saveHistoryPlaylist(context);

        Intent intent = new Intent();
        intent.setAction("action_ui_update");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    static void loadPlaylists(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("com.brabefen.settings", Context.MODE_PRIVATE);

        // Each kind has an older key without the suffix and a current _v2 key. The empty-string
        // default stands for a key that is absent.
        String playlistsV2JsonString = prefs.getString("favorite_playlists_v2", "");
        String artistsV2JsonString = prefs.getString("favorite_artists_v2", "");
        String localPlaylistsV2JsonString = prefs.getString("local_playlists_v2", "");
        String historyPlaylistV2JsonString = prefs.getString("history_playlist_v2", "");

        String playlistsJsonString = prefs.getString("favorite_playlists", "");
        String artistsJsonString = prefs.getString("favorite_artists", "");
        String localPlaylistsJsonString = prefs.getString("local_playlists", "");

        // Migrate v1 favorite artists to v2
        if (!artistsJsonString.isEmpty()) {
            // When an old key exists it wins over any current one. Each old channel gets a url
            // built from its id, its thumbnail as avatar and its high thumbnail as banner.
            ArrayList<YoutubeChannel> channelsV1 = (ArrayList<YoutubeChannel>) JsonUtils.fromJson(artistsJsonString);
            favoriteChannels = new ArrayList<>();
            for (int i = 0; i < channelsV1.size(); i++) {
                YoutubeChannelV2 channel = new YoutubeChannelV2();
                channel.setId(channelsV1.get(i).getId());
                channel.setUrl("https://www.youtube.com/channel/" + channelsV1.get(i).getId());
                channel.setTitle(channelsV1.get(i).getTitle());
                channel.setAvatarUrl(channelsV1.get(i).getThumbnail());
                channel.setBannerUrl(channelsV1.get(i).getThumbnailHigh());
                favoriteChannels.add(channel);
            }
            // The old key is removed and the converted list is written under the current key, so
            // this conversion runs only once.
            prefs.edit().remove("favorite_artists").apply();
            prefs.edit().putString("favorite_artists_v2", gson.toJson(favoriteChannels)).apply();
        } else if (!artistsV2JsonString.isEmpty()) {
            TypeToken<ArrayList<YoutubeChannelV2>> token = new TypeToken<ArrayList<YoutubeChannelV2>>() {};
            // The TypeToken keeps the generic element type, so Gson builds YoutubeChannelV2
            // objects instead of generic maps.
            favoriteChannels = gson.fromJson(artistsV2JsonString, token.getType());
        } else {
            favoriteChannels = new ArrayList<>();
        }

        // Migrate v1 favorite playlists to v2
        if (!playlistsJsonString.isEmpty()) {
            // Old favorite playlists keep their class; they are only re-serialized with Gson under
            // the current key.
            favoritePlaylists = (ArrayList<YoutubePlaylist>) JsonUtils.fromJson(playlistsJsonString);
            prefs.edit().remove("favorite_playlists").apply();
            prefs.edit().putString("favorite_playlists_v2", gson.toJson(favoritePlaylists)).apply();
        } else if (!playlistsV2JsonString.isEmpty()) {
            TypeToken<ArrayList<YoutubePlaylist>> token = new TypeToken<ArrayList<YoutubePlaylist>>() {};
            favoritePlaylists = gson.fromJson(playlistsV2JsonString, token.getType());
        } else {
            favoritePlaylists = new ArrayList<>();
        }

        // Migrate v1 local playlist to v2
        if (!localPlaylistsJsonString.isEmpty()) {
            // Stays empty until the conversion finishes, so screens shown in the meantime see no
            // local playlists and can check isLoading.
            localPlaylists = new ArrayList<>();

            final ArrayList<LocalPlaylist> localPlaylistsV1 = (ArrayList<LocalPlaylist>) JsonUtils.fromJson(localPlaylistsJsonString);
            if (!localPlaylistsV1.isEmpty()) {
                loadingLocal = true;
                localPlaylistSlots = new LocalPlaylistV2[localPlaylistsV1.size()];
            } else {
                // An empty old list needs no fetching, so its key is dropped at once and
                // localPlaylists stays empty.
                prefs.edit().remove("local_playlists").apply();
            }
            for (int i = 0; i < localPlaylistsV1.size(); i++) {
                // Each fetch reports here, either synchronously for a playlist with no ids or
                // later from the HTTP and page callbacks. The order of reports does not matter,
                // because the slots are indexed.
                fetchLocalPlaylistVideos(localPlaylistsV1.get(i), i, new ItemLoadedListener() {
                    @Override
                    public void onItemLoaded(int index) {
                        loadedCount++;
                        // Only the final report swaps in the slots. For example, with 3 old
                        // playlists the third call saves the list, clears loadingLocal and
                        // broadcasts.
                        if (loadedCount == localPlaylistsV1.size()) {
                            localPlaylists = new ArrayList<>(Arrays.asList(localPlaylistSlots));

                            prefs.edit().remove("local_playlists").apply();
                            prefs.edit().putString("local_playlists_v2", gson.toJson(localPlaylists)).apply();
                            loadingLocal = false;

                            Intent intent = new Intent();
                            intent.setAction("action_ui_update");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        }
                    }
                });
            }
        } else if (!localPlaylistsV2JsonString.isEmpty()) {
            TypeToken<ArrayList<LocalPlaylistV2>> token = new TypeToken<ArrayList<LocalPlaylistV2>>() {};
            localPlaylists = gson.fromJson(localPlaylistsV2JsonString, token.getType());
        } else {
            localPlaylists = new ArrayList<>();
        }

        if (!historyPlaylistV2JsonString.isEmpty()) {
            // History has no old format. It is either one stored playlist object or a new empty
            // one titled with the localized watch-history string.
            historyPlaylist = gson.fromJson(historyPlaylistV2JsonString, LocalPlaylistV2.class);
        } else {
            historyPlaylist = new LocalPlaylistV2();
            historyPlaylist.setTitle(context.getString(R.string.playlist_watch_history));
        }
    }

    /**
     * Renames the given object in place and then saves localPlaylists, so the playlist must be one
     * held in that list for the new title to be stored. The listener runs only after a non-empty
     * name is saved.
     */
    static void showRenameDialog(final Context context, final LocalPlaylistV2 playlist, final CompletionListener listener) {
        TextInputLayout view = (TextInputLayout)LayoutInflater.from(context).inflate(R.layout.playlist_dialog_content, null, false);
        view.setHint(context.getResources().getString(R.string.dialog_playlist_rename_title));
        final TextInputEditText input = view.findViewById(R.id.input);
        input.setText(playlist.getTitle());
        input.setSingleLine();
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setView(view);
        builder.setPositiveButton(R.string.dialog_playlist_add_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!input.getText().toString().isEmpty()) {
                    playlist.setTitle(input.getText().toString());

                    saveLocalPlaylists(context);

                    if (listener != null) {
                        listener.onComplete();
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.dialog_playlist_add_cancel, null);
        builder.show();
    }

    /**
     * Callback for the rename and delete dialogs; it runs after the change has been saved.
     */
    interface CompletionListener {
        void onComplete();
    }

    /**
     * Fills slot index for one old playlist and reports through listener. A playlist without ids
     * gets a title-only slot at once; otherwise its ids are sent in one request, and the final url
     * of the response seeds the page loading.
     */
    private static void fetchLocalPlaylistVideos(final LocalPlaylist localPlaylist, final int index, final ItemLoadedListener listener) {
        if (localPlaylist.getYoutubeIds().isEmpty()) {
            LocalPlaylistV2 localPlaylistV2 = new LocalPlaylistV2();
            localPlaylistV2.setTitle(localPlaylist.getTitle());
            localPlaylistSlots[index] = localPlaylistV2;
            listener.onItemLoaded(index);
            return;
        }
        final StringBuilder videoIds = new StringBuilder();
        for (int i = 0; i < localPlaylist.getYoutubeIds().size(); i++) {
            videoIds.append(localPlaylist.getYoutubeIds().get(i)).append(",");
        }
        // Drops the trailing comma: ids [a,b] build "a,b," which is cut to "a,b".
        if (videoIds.length() > 1) {
            videoIds.setLength(videoIds.length() - 1);
        }
        final String playlistUrl = "https://www.youtube.com/watch_videos?video_ids=" + videoIds.toString();

        Request request = new Request.Builder().url(playlistUrl).build();

        // enqueue runs the request off the calling thread, and both callbacks below run on an
        // OkHttp worker thread.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failed request keeps the playlist by its title, without videos, so the
                // migration still ends.
                localPlaylistSlots[index] = new LocalPlaylistV2();
                localPlaylistSlots[index].setTitle(localPlaylist.getTitle());
                listener.onItemLoaded(index);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Only the url the redirect ended at is read, so the body is closed at once.
                response.close();
                if (response.isSuccessful()) {
                    HttpUrl source = response.request().url();
                    // The slot is created and titled before any page is requested, because
                    // loadPlaylistPage appends videos into it.
                    localPlaylistSlots[index] = new LocalPlaylistV2();
                    localPlaylistSlots[index].setTitle(localPlaylist.getTitle());
                    loadPlaylistPage(source.toString(), null, index, listener);
                } else {
                    // A non-success status takes the failure path, which replaces the slot with a
                    // title-only playlist.
                    onFailure(call, new IOException("Unexpected code " + response.code()));
                }
            }
        });
    }
    /**
     * Loads pages one after another, appending each in order. It stops when the continuation is
     * null or empty, or a page fails, and only then reports the playlist as loaded.
     */
    private static void loadPlaylistPage(final String baseUrl, final String continuation, final int index, final ItemLoadedListener listener) {
        // The playlist index is handed back with each page of results
        YoutubeApi.fetchPlaylist(baseUrl, continuation, new YoutubeApi.ResultCallback() {
            @Override
            public void onResult(Object results, String continuation, int playlistIndex) {
                // Videos from earlier pages stay in the slot when a later page returns null.
                if (results != null)
                    localPlaylistSlots[playlistIndex].getVideos().addAll((ArrayList<YoutubeSong>)results);
                if (results == null || continuation == null || continuation.isEmpty()) {
                    listener.onItemLoaded(playlistIndex);
                } else {
                    // Passes the same base url and the new continuation; each request starts only
                    // after the previous page's callback.
                    loadPlaylistPage(baseUrl, continuation, playlistIndex, listener);
                }
            }
        }, index, false);
    }

    /**
     * Reports that the slot at index is final; only the conversion uses it.
     */
    interface ItemLoadedListener {
        void onItemLoaded(int index);
    }

    static void removeLocalPlaylist(LocalPlaylistV2 playlist) {
        // Removes the playlist only from memory; callers save afterwards, as showDeleteDialog
        // does.
        localPlaylists.remove(playlist);
    }

    static void showDeleteDialog(final Context context, final LocalPlaylistV2 playlist, final CompletionListener listener) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle(R.string.dialog_playlist_delete_title);
        // The delete message is a format string, and the playlist title fills its placeholder.
        builder.setMessage(String.format(context.getString(R.string.dialog_playlist_delete_message), playlist.getTitle()));
        builder.setPositiveButton(R.string.dialog_playlist_add_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                removeLocalPlaylist(playlist);
                saveLocalPlaylists(context);
                if (listener != null) {
                    listener.onComplete();
                }
            }
        });
        builder.setNegativeButton(R.string.dialog_playlist_add_cancel, null);
        builder.show();
    }
}
