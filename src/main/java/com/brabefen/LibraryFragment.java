/*
 * Shows the user's library as a vertical stack of horizontally scrolling rows: local playlists
 * plus history, favorite playlists and favorite channels, followed by a backup/restore entry.
 * refreshCategories rebuilds every row from PlaylistManager's current lists. It reuses a cached
 * adapter when its content is unchanged, and it runs again whenever an ACTION_UI_UPDATE local
 * broadcast arrives or an import completes. The swipe-refresh widget serves only as a loading
 * indicator, which the broadcast receiver turns off once PlaylistManager stops loading. Backup and
 * restore go through the account picker; its result returns in onActivityResult and is then
 * written to or read from a Firestore document named after the chosen account.
 */
package com.brabefen;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.brabefen.cache.LibraryCache;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LibraryFragment extends Fragment {

    /**
     * Kept so animateScrollToTop can read and drive the scroll position.
     */
    private NestedScrollView scrollView;
    /**
     * Parent into which refreshCategories adds the row views; it is cleared on every refresh.
     */
    private LinearLayout contentLayout;
    /**
     * Enabled only while PlaylistManager is loading, so it never reacts to a user pull at other
     * times; onCreateView turns the spinner on and the receiver turns it off.
     */
    private SwipeRefreshLayout refreshLayout;

    /**
     * Local broadcast action that makes this fragment rebuild its rows; senders must use
     * LocalBroadcastManager, because the receiver is registered there.
     */
    public static final String ACTION_UI_UPDATE = "action_ui_update";

    /**
     * Adapters keyed by row name ("my_playlists", "favorite_playlists", "favorite_artists"); a
     * cached adapter is reattached only when its list equals the current data, otherwise a fresh
     * adapter replaces it in the map.
     */
    private Map<String,RecyclerView.Adapter> adapterCache = new HashMap<>();

    private BroadcastReceiver uiUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the UI-update action rebuilds the rows.
            if (ACTION_UI_UPDATE.equals(intent.getAction()))
                refreshCategories();
            // Checked on every broadcast: once loading has finished, the spinner stops and the
            // swipe gesture is disabled again.
            if (!PlaylistManager.isLoading()) {
                refreshLayout.setRefreshing(false);
                refreshLayout.setEnabled(false);
            }
        }
    };

    /**
     * Builds the "my playlists" row from the local playlists, appending the history playlist only
     * when it holds at least one video; returns null when the fragment has no context, and
     * refreshCategories then adds nothing.
     */
    private View createLocalPlaylistsView() {
        System.out.println("WEIRD CRASH: createLocalPlaylistsCategoryView");
        if (getContext() != null) {
            View categoryItem = LayoutInflater.from(getContext()).inflate(R.layout.category_item, contentLayout, false);
            TextView title = categoryItem.findViewById(R.id.category_title);
            TextView description = categoryItem.findViewById(R.id.category_description);
            RecyclerView recyclerView = categoryItem.findViewById(R.id.category_recycler_view);
            // The three rows inflate the same layout, so each RecyclerView gets its own id,
            // derived from the hash of its title, to keep the ids from clashing in the view
            // hierarchy.
            recyclerView.setId(getString(R.string.category_my_playlists).hashCode());
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
            recyclerView.setNestedScrollingEnabled(false);
            recyclerView.setHasFixedSize(true);
            new RecyclerViewHelper(2).attachToRecyclerView(recyclerView);

            // Assembles the same list the adapter would hold, so it can be compared with the
            // cached adapter's contents.
            ArrayList playlists = new ArrayList<>(PlaylistManager.getLocalPlaylists());
            if (PlaylistManager.getHistoryPlaylist().getVideos().size() > 0)
                playlists.add(PlaylistManager.getHistoryPlaylist());
            
            // The cached adapter is reused only if it reports a list equal to the new one; for
            // example, after a playlist is added the lists differ and a new adapter is built and
            // cached.
            if (adapterCache.containsKey("my_playlists") && ((PlaylistAdapter)adapterCache.get("my_playlists")).getPlaylists().equals(playlists)) {
                recyclerView.setAdapter(adapterCache.get("my_playlists"));
            } else {
                PlaylistAdapter adapter = new PlaylistAdapter(getContext());
                adapter.addPlaylists(PlaylistManager.getLocalPlaylists());
                if (PlaylistManager.getHistoryPlaylist().getVideos().size() > 0)
                    adapter.addPlaylist(PlaylistManager.getHistoryPlaylist());
                adapterCache.put("my_playlists", adapter);
                recyclerView.setAdapter(adapter);
            }

            title.setText(getString(R.string.category_my_playlists));

            // The empty-state hint appears when the adapter ends up with no items, which means no
            // local playlists and no history videos.
            if (recyclerView.getAdapter().getItemCount() == 0) {
                description.setVisibility(View.VISIBLE);
                description.setText(R.string.category_my_playlists_no_playlists);
            } else
                description.setVisibility(View.GONE);
            return categoryItem;
        }
        return null;
    }

    /**
     * Same pattern as the local row, for favorite playlists shown by a horizontal
     * PlaylistAdapter2; returns null without a context.
     */
    private View createFavoritePlaylistsView() {
        System.out.println("WEIRD CRASH: createFavoritePlaylistsCategoryView");
        if (getContext() != null) {
            View categoryItem = LayoutInflater.from(getContext()).inflate(R.layout.category_item, contentLayout, false);

            TextView title = categoryItem.findViewById(R.id.category_title);
            TextView description = categoryItem.findViewById(R.id.category_description);
            RecyclerView recyclerView = categoryItem.findViewById(R.id.category_recycler_view);
            recyclerView.setId(getString(R.string.category_favorite_playlists).hashCode());
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
            recyclerView.setNestedScrollingEnabled(false);
            recyclerView.setHasFixedSize(true);
            new RecyclerViewHelper(2).attachToRecyclerView(recyclerView);

            // Compared directly with PlaylistManager's favorite list, since this row adds nothing
            // else to it.
            if (adapterCache.containsKey("favorite_playlists") && ((PlaylistAdapter2)adapterCache.get("favorite_playlists")).getPlaylists().equals(PlaylistManager.getFavoritePlaylists())) {
                recyclerView.setAdapter(adapterCache.get("favorite_playlists"));
            } else {
                PlaylistAdapter2 adapter = new PlaylistAdapter2(getContext(), PlaylistAdapter2.Orientation.HORIZONTAL, true, false);
                adapter.addPlaylists(PlaylistManager.getFavoritePlaylists());
                adapterCache.put("favorite_playlists", adapter);
                recyclerView.setAdapter(adapter);
            }
            title.setText(getString(R.string.category_favorite_playlists));

            if (recyclerView.getAdapter().getItemCount() == 0) {
                description.setVisibility(View.VISIBLE);
                description.setText(R.string.category_favorite_playlists_no_playlists);
            } else
                description.setVisibility(View.GONE);
            return categoryItem;
        }
        return null;
    }

    /**
     * Builds the favorite-artists row from PlaylistManager's favorite channels using a horizontal
     * ChannelAdapter, with the same cache check and empty hint; returns null without a context.
     */
    private View createFavoriteArtistsView() {
        System.out.println("WEIRD CRASH: createFavoriteArtistsCategoryView");
        if (getContext() != null) {
            View categoryItem = LayoutInflater.from(getContext()).inflate(R.layout.category_item, contentLayout, false);

            TextView title = categoryItem.findViewById(R.id.category_title);
            TextView description = categoryItem.findViewById(R.id.category_description);
            RecyclerView recyclerView = categoryItem.findViewById(R.id.category_recycler_view);
            recyclerView.setId(getString(R.string.category_favorite_artists).hashCode());
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
            recyclerView.setNestedScrollingEnabled(false);
            recyclerView.setHasFixedSize(true);
            new RecyclerViewHelper(2).attachToRecyclerView(recyclerView);

            if (adapterCache.containsKey("favorite_artists") && ((ChannelAdapter)adapterCache.get("favorite_artists")).getChannels().equals(PlaylistManager.getFavoriteChannels())) {
                recyclerView.setAdapter(adapterCache.get("favorite_artists"));
            } else {
                ChannelAdapter adapter = new ChannelAdapter(getContext(), ChannelAdapter.LayoutMode.HORIZONTAL);
                adapter.addChannels(PlaylistManager.getFavoriteChannels());
                adapterCache.put("favorite_artists", adapter);
                recyclerView.setAdapter(adapter);
            }
            title.setText(getString(R.string.category_favorite_artists));

            if (recyclerView.getAdapter().getItemCount() == 0) {
                description.setVisibility(View.VISIBLE);
                description.setText(R.string.category_favorite_artists_no_artists);
            } else
                description.setVisibility(View.GONE);
            return categoryItem;
        }
        return null;
    }

    /**
     * Builds the backup/restore row, a clickable entry with no list; a click opens a dialog
     * offering export as the positive button and import as the neutral one.
     */
    private View createBackupRestoreView() {
        if (getContext() != null) {
            View categoryItem = LayoutInflater.from(getContext()).inflate(R.layout.category_backup_restore_item, contentLayout, false);

            TextView title = categoryItem.findViewById(R.id.category_title);
            TextView description = categoryItem.findViewById(R.id.category_description);
            title.setText(getString(R.string.ic_action_backup_restore));
            description.setVisibility(View.GONE);
            categoryItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MaterialAlertDialogBuilder confirmDialog = new MaterialAlertDialogBuilder(getContext());
                    confirmDialog.setTitle(R.string.dialog_import_export_title);
                    confirmDialog.setMessage(getContext().getString(R.string.dialog_import_export_message));
                    confirmDialog.setPositiveButton(R.string.dialog_import_export_export, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Both choices launch the account picker, limited to Google accounts
                            // and always prompting; request code 555 marks export and is matched
                            // in onActivityResult.
                            Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[] { "com.google" }, true, null, null, null, null);
                            try {
                                startActivityForResult(intent, 555);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(getContext(), R.string.import_export_error, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    confirmDialog.setNeutralButton(R.string.dialog_import_export_import, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[] { "com.google" }, true, null, null, null, null);
                            try {
                                // Request code 556 marks import.
                                startActivityForResult(intent, 556);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(getContext(), R.string.import_export_error, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    confirmDialog.show();
                }
            });
            return categoryItem;
        }
        return null;
    }

    /**
     * True while the fragment is attached and not being removed, so the asynchronous Firestore
     * callbacks can use getContext() and show dialogs; results arriving after that are dropped
     * without notice.
     */
    private boolean isReadyToShowDialog() {
        return isAdded() && !isDetached() && !isRemoving();
    }

    /**
     * Rebuilds all rows from scratch; if any builder returns null because the context is gone, the
     * content layout is left empty rather than partly filled.
     */
    private void refreshCategories() {
        contentLayout.removeAllViews();

        View localPlaylistsView = createLocalPlaylistsView();
        View favoritePlaylistsView = createFavoritePlaylistsView();
        View favoriteArtistsView = createFavoriteArtistsView();

        View backupRestoreView = createBackupRestoreView();

        if (localPlaylistsView != null && favoritePlaylistsView != null && favoriteArtistsView != null && backupRestoreView != null) {
            // These flags count only local playlists, not history, so a row that shows just the
            // history playlist is ordered as if it were empty.
            boolean localPlaylistsFilled = PlaylistManager.getLocalPlaylists().size() > 0;
            boolean favoritePlaylistsFilled = PlaylistManager.getFavoritePlaylists().size() > 0;
            boolean favoriteChannelsFilled = PlaylistManager.getFavoriteChannels().size() > 0;

            localPlaylistsView.setTag(localPlaylistsFilled);
            favoritePlaylistsView.setTag(favoritePlaylistsFilled);
            favoriteArtistsView.setTag(favoriteChannelsFilled);

            // The adjacent swaps below move filled rows ahead of empty ones while keeping each
            // group in its original order. Example: local=false, favorites=false, artists=true
            // gives no first swap; the second swap yields [local, artists, favorites], and the
            // nested swap yields [artists, local, favorites].
            View[] views = {localPlaylistsView, favoritePlaylistsView, favoriteArtistsView };

            // Nur die gefüllte Präsentation in die erste Reihe
            if ((Boolean)views[1].getTag() && !(Boolean)views[0].getTag()) {
                View temp = views[1];
                views[1] = views[0];
                views[0] = temp;
            }
            // Nur die gefüllte Präsentation in die erste Reihe (Part II)
            if ((Boolean)views[2].getTag() && !(Boolean)views[1].getTag()) {
                View temp = views[2];
                views[2] = views[1];
                views[1] = temp;
                // The first pair is checked again because the row that just moved up may be filled
                // while the first slot is still empty.
                if ((Boolean)views[1].getTag() && !(Boolean)views[0].getTag()) {
                    temp = views[1];
                    views[1] = views[0];
                    views[0] = temp;
                }
            }

            for (View view : views)
                contentLayout.addView(view);
            // The backup/restore entry always goes last, after the ordered rows.
            contentLayout.addView(backupRestoreView);
        }

    }

    /**
     * Hides the hosting activity's toolbar, header image, search view, collapsing toolbar and
     * floating button, and expands the app bar without animation; all these ids must exist in the
     * activity's layout, or the calls throw.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        getActivity().findViewById(R.id.toolbar).setVisibility(View.GONE);
        getActivity().findViewById(R.id.toolbar_background).setVisibility(View.GONE);
        getActivity().findViewById(R.id.parallax_image).setVisibility(View.GONE);
        getActivity().findViewById(R.id.search_view).setVisibility(View.GONE);
        getActivity().findViewById(R.id.collapsing_toolbar).setVisibility(View.GONE);
        ((AppBarLayout.LayoutParams) getActivity().findViewById(R.id.collapsing_toolbar).getLayoutParams()).setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
        ((AppBarLayout)getActivity().findViewById(R.id.appbar)).setExpanded(true, false);
        ((FloatingActionButton)getActivity().findViewById(R.id.fab)).hide();

        View view = inflater.inflate(R.layout.content_scroll, container, false);

        scrollView = view.findViewById(R.id.scroll_view);
        contentLayout = view.findViewById(R.id.content_layout);
        refreshLayout = view.findViewById(R.id.swiperefresh);
        // Disabled by default and enabled below only to show the spinner while loading.
        refreshLayout.setEnabled(false);
        refreshLayout.setColorSchemeResources(R.color.colorPrimary);

        // Rows are built right away from whatever PlaylistManager holds now; later changes arrive
        // through the receiver.
        refreshCategories();

        if (PlaylistManager.isLoading()) {
            refreshLayout.setEnabled(true);
            refreshLayout.setRefreshing(true);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_UI_UPDATE);
        // Paired with the unregister call in onDestroy.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(uiUpdateReceiver, filter);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the receiver registered in onCreateView so it stops rebuilding rows once the
        // fragment is destroyed.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(uiUpdateReceiver);
    }

    /**
     * Scrolls the content back to the top by animating an integer from the current scroll offset
     * down to 0 over the animator's default duration, applying each frame's value with scrollTo;
     * with a scrollY of 1200 the values run from 1200 down to 0.
     */
    public void animateScrollToTop()
    {
        final ValueAnimator animator = ValueAnimator.ofInt(scrollView.getScrollY(), 0);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                int animatedValue = ((Integer)animation.getAnimatedValue()).intValue();
                scrollView.scrollTo(0, animatedValue);
            }
        });
        animator.start();
    }

    /**
     * Handles the account picker results for export (555) and import (556) after signing in
     * through FirebaseAuthHelper; any other code or a cancelled picker does nothing beyond that
     * sign-in. The chosen account name, read from the "authAccount" extra, names the document in
     * the "_v2_user_data" collection.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        FirebaseAuthHelper.signIn(new FirebaseAuthHelper.SignInCallback() {
            @Override
            public void onComplete() {
                if (requestCode == 555 && resultCode == Activity.RESULT_OK) {
                    final String accountName = data.getStringExtra("authAccount");
                    // Export is skipped when all three lists are empty, so an empty library never
                    // overwrites a stored backup; no message is shown in that case.
                    if (PlaylistManager.getLocalPlaylists().size() != 0 || PlaylistManager.getFavoritePlaylists().size() != 0 || PlaylistManager.getFavoriteChannels().size() != 0)
                        FirebaseAuthHelper.signIn(new FirebaseAuthHelper.SignInCallback() {
                            @Override
                            public void onComplete() {
                                // The whole document is replaced with a LibraryCache built from
                                // the three current lists.
                                FirebaseFirestore.getInstance().collection("_v2_user_data").document(accountName).set(new LibraryCache(PlaylistManager.getLocalPlaylists(), PlaylistManager.getFavoritePlaylists(), PlaylistManager.getFavoriteChannels())).addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(Task<Void> task) {
                                        // Success and failure feedback is shown only while the
                                        // fragment is still attached.
                                        if (task.isSuccessful() && isReadyToShowDialog()) {
                                            MaterialAlertDialogBuilder successDialog = new MaterialAlertDialogBuilder(getContext());
                                            successDialog.setTitle(R.string.dialog_export_successful_title);
                                            successDialog.setMessage(getContext().getString(R.string.dialog_export_successful_message));
                                            successDialog.setPositiveButton(R.string.dialog_export_successful_ok, null);
                                            successDialog.show();
                                        } else if (isReadyToShowDialog()) {
                                            Toast.makeText(getContext(), R.string.import_export_error, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }
                        });
                } else if (requestCode == 556 && resultCode == Activity.RESULT_OK) {
                    final String accountName = data.getStringExtra("authAccount");
                    FirebaseAuthHelper.signIn(new FirebaseAuthHelper.SignInCallback() {
                        @Override
                        public void onComplete() {
                            FirebaseFirestore.getInstance().collection("_v2_user_data").document(accountName).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                                @Override
                                public void onComplete(Task<DocumentSnapshot> task) {
                                    if (task.isSuccessful() && isReadyToShowDialog()) {
                                        // A missing document leads to the not-found dialog below
                                        // instead of the import prompt.
                                        if (task.getResult().exists()) {
                                            final LibraryCache cache = task.getResult().toObject(LibraryCache.class);
                                            final MaterialAlertDialogBuilder confirmDialog = new MaterialAlertDialogBuilder(getContext());
                                            confirmDialog.setTitle(R.string.dialog_import_title);
                                            // The prompt shows the backup's creation date in the
                                            // default locale's date format, or "N/A" when the
                                            // cache or its timestamp is missing.
                                            if (cache != null && cache.getCreateTimestamp() != null)
                                                confirmDialog.setMessage(String.format(getContext().getString(R.string.dialog_import_message), SimpleDateFormat.getDateInstance().format(cache.getCreateTimestamp())));
                                            else
                                                confirmDialog.setMessage(String.format(getContext().getString(R.string.dialog_import_message), "N/A"));
                                            confirmDialog.setPositiveButton(R.string.dialog_import_yes, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    // Each list is replaced and saved only when the
                                                    // backup holds it, so a null list keeps the current
                                                    // data, and a null cache changes nothing.
                                                    if (cache != null) {
                                                        if (cache.getLocalPlaylists() != null) {
                                                            PlaylistManager.setLocalPlaylists(cache.getLocalPlaylists());
                                                            PlaylistManager.saveLocalPlaylists(getContext());
                                                        }
                                                        if (cache.getFavoritePlaylists() != null) {
                                                            PlaylistManager.setFavoritePlaylists(cache.getFavoritePlaylists());
                                                            PlaylistManager.saveFavoritePlaylists(getContext());
                                                        }
                                                        if (cache.getFavoriteChannels() != null) {
                                                            PlaylistManager.setFavoriteChannels(cache.getFavoriteChannels());
                                                            PlaylistManager.saveFavoriteChannels(getContext());
                                                        }
                                                        // Rebuilds the rows so the imported data appears at
                                                        // once.
                                                        refreshCategories();
                                                    }
                                                }
                                            });
                                            confirmDialog.setNegativeButton(R.string.dialog_import_no, null);
                                            confirmDialog.show();
                                        } else {
                                            MaterialAlertDialogBuilder errorDialog = new MaterialAlertDialogBuilder(getContext());
                                            errorDialog.setTitle(R.string.dialog_import_not_found_title);
                                            errorDialog.setMessage(getContext().getString(R.string.dialog_import_not_found_message));
                                            errorDialog.setPositiveButton(R.string.dialog_import_not_found_ok, null);
                                            errorDialog.show();
                                        }
                                    } else if (isReadyToShowDialog()) {
                                        // Reached when the Firestore read itself fails.
                                        Toast.makeText(getContext(), R.string.import_export_error, Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }
                    });
                }
            }
        });
    }
}
