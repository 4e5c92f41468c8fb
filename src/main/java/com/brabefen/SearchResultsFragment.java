/*
 * Shows search results for the query in the fragment's arguments as a grid, switching between
 * tracks and playlists through two chip views. onCreateView reshapes the activity's app bar,
 * inflates the layout, and wires up the chips and the retry button. onViewCreated creates the two
 * adapters once and starts the first load. loadResults sends a search for the selected chip using
 * that kind's page token and loading flag, and its callback moves to the UI thread to append
 * items, store the next token and set the list, error view and spinner. The span count is
 * recomputed from the chip, the orientation and the tablet check.
 */
package com.brabefen;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;

import java.util.List;

public class SearchResultsFragment extends Fragment {
    /**
     * One in-flight flag per result kind. loadResults sets it before searching and the UI-thread
     * callback clears it, so repeated calls while a request is pending send nothing.
     */
    private boolean loadingTracks;
    private boolean loadingPlaylists;

    /**
     * NO_ID only until onCreate, which always replaces it with a real chip id.
     */
    private int selectedChipId = View.NO_ID;
    private int orientation;

    private String query;
    /**
     * Starts null, which asks for the first page. Each successful result replaces it with the
     * returned token, and loadMore stops paging once it is null.
     */
    private String tracksPageToken;
    private String playlistsPageToken;

    private LinearLayout chipGroup;
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private SwipeRefreshLayout swipeRefreshLayout;
    private SongListAdapter2 trackAdapter;
    private PlaylistAdapter2 playlistAdapter;
    private View errorView;
    private Button retryButton;

    /**
     * Starts at 1 and adds columns by chip, orientation and tablet. Tracks: portrait phone 1,
     * landscape phone 2, landscape tablet 3. Playlists: portrait phone 2, landscape phone 3,
     * landscape tablet 4. Any other id stays 1.
     */
    private int computeSpanCount() {
        int spanCount = 1;
        if(selectedChipId == R.id.chip_tracks) {
            if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
                spanCount++;
            }
            if(PlayerLauncher.isTablet(getResources().getConfiguration())) {
                spanCount++;
            }
        } else if(selectedChipId == R.id.chip_playlists) {
            if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
                spanCount += 2;
            } else {
                spanCount++;
            }
            if(PlayerLauncher.isTablet(getResources().getConfiguration())) {
                spanCount++;
            }
        }
        return spanCount;
    }

    /**
     * At most one request per call, for the selected chip only. The chip id is passed along and
     * returned as chipId, so the callback can tell whether the user has since switched chips.
     */
    private void loadResults() {
        if(selectedChipId == R.id.chip_tracks && !loadingTracks) {
            loadingTracks = true;
            YoutubeApi.search(query, "videos", tracksPageToken, new YoutubeApi.ResultCallback() {
                @Override
                public void onResult(final Object result, final String pageToken, final int chipId) {
                    // The callback may run off the UI thread, so all view and field work is posted
                    // to it. If the fragment is no longer attached, the result is dropped.
                    if(getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Cleared on the UI thread together with the token, so a load-more
                                // in between does not ask for the same page again.
                                loadingTracks = false;
                                // A null result means the search failed. The token is then kept,
                                // so a retry asks for the same page.
                                if(result != null) {
                                    tracksPageToken = pageToken;
                                    trackAdapter.addSongs((List) result);
                                }
                                // Results always go into their own adapter, but visibility and the
                                // spinner change only if the requesting chip is still shown.
                                // Otherwise they would overwrite the other tab's state.
                                if (selectedChipId == chipId) {
                                    if (result != null) {
                                        recyclerView.setVisibility(View.VISIBLE);
                                    } else if(trackAdapter.getItemCount() == 0) {
                                        errorView.setVisibility(View.VISIBLE);
                                    }
                                    swipeRefreshLayout.setRefreshing(false);
                                }
                            }
                        });
                    }
                }
            }, selectedChipId, false);
        } else if(selectedChipId == R.id.chip_playlists && !loadingPlaylists) {
            loadingPlaylists = true;
            YoutubeApi.search(query, "playlists", playlistsPageToken, new YoutubeApi.ResultCallback() {
                @Override
                public void onResult(final Object result, final String pageToken, final int chipId) {
                    if(getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingPlaylists = false;
                                if(result != null) {
                                    playlistsPageToken = pageToken;
                                    playlistAdapter.addPlaylists((List) result);
                                }
                                // Same chip check and empty-list rule as for tracks.
                                if (selectedChipId == chipId) {
                                    if (result != null) {
                                        recyclerView.setVisibility(View.VISIBLE);
                                    } else if(playlistAdapter.getItemCount() == 0) {
                                        errorView.setVisibility(View.VISIBLE);
                                    }
                                    swipeRefreshLayout.setRefreshing(false);
                                }
                            }
                        });
                    }
                }
            }, selectedChipId, false);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Cached here because computeSpanCount reads this field rather than the live configuration
        // for orientation.
        orientation = newConfig.orientation;
        // Scrolling is halted before the column count changes, and the layout is then requested
        // again with the new count.
        recyclerView.stopScroll();
        layoutManager.setSpanCount(computeSpanCount());
        layoutManager.requestLayout();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState != null) {
            // A saved state without the key falls back to tracks.
            selectedChipId = savedInstanceState.getInt("selected_chip_id", R.id.chip_tracks);
        }
        // View.NO_ID means no chip was chosen yet. Later code passes selectedChipId to findViewById and
        // dereferences the result, so it must hold a real chip id.
        if(selectedChipId == View.NO_ID) {
            selectedChipId = R.id.chip_tracks;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate so the chosen tab survives recreation.
        outState.putInt("selected_chip_id", selectedChipId);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        // The arguments must carry "search_query"; without arguments this line throws.
        query = (String) getArguments().get("search_query");

        // Hides the activity's regular toolbar and image header and shows its search view inside
        // the collapsing toolbar.
        getActivity().findViewById(R.id.toolbar).setVisibility(View.GONE);
        getActivity().findViewById(R.id.toolbar_background).setVisibility(View.GONE);
        getActivity().findViewById(R.id.parallax_image).setVisibility(View.GONE);

        getActivity().findViewById(R.id.search_view).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.collapsing_toolbar).setVisibility(View.VISIBLE);
        // scroll flags: scroll | enterAlways
        ((AppBarLayout.LayoutParams) getActivity().findViewById(R.id.collapsing_toolbar).getLayoutParams()).setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);

        orientation = getResources().getConfiguration().orientation;

        View root = inflater.inflate(R.layout.content_with_chips, container, false);
        recyclerView = root.findViewById(R.id.recyclerview);
        swipeRefreshLayout = root.findViewById(R.id.swiperefresh);
        // The pull gesture is disabled, so the spinner only serves as a loading indicator driven
        // by setRefreshing.
        swipeRefreshLayout.setEnabled(false);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);

        errorView = root.findViewById(R.id.connection_error);
        retryButton = root.findViewById(R.id.retry_button);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retries whichever chip is selected. The list is hidden and the spinner shown
                // until the callback runs.
                loadResults();
                errorView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.INVISIBLE);
                swipeRefreshLayout.setRefreshing(true);
            }
        });

        // The chip row is inflated on its own and placed inside the horizontal scroll view.
        chipGroup = (LinearLayout) inflater.inflate(R.layout.chips_search, container, false);
        ((HorizontalScrollView) root.findViewById(R.id.horizontal_scroll_view)).addView(chipGroup);

        // Adapters do not exist yet; onViewCreated attaches one.
        layoutManager = new GridLayoutManager(getActivity(), computeSpanCount());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setVisibility(View.VISIBLE);

        // One TypedValue is reused, so each resourceId is read right after its own
        // resolveAttribute call. The attributes must resolve to color resources for getColor to
        // work.
        final TypedValue value = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.textColorPrimary, value, true);
        final int primaryColor = ContextCompat.getColor(getContext(), value.resourceId);
        getContext().getTheme().resolveAttribute(android.R.attr.textColorSecondary, value, true);
        final int secondaryColor = ContextCompat.getColor(getContext(), value.resourceId);
        final View.OnClickListener chipClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the chip that is already selected does nothing.
                if(selectedChipId != v.getId()) {
                    ((TextView) chipGroup.findViewById(selectedChipId)).setTextColor(secondaryColor);
                    ((TextView) v).setTextColor(primaryColor);

                    selectedChipId = v.getId();
                    recyclerView.stopScroll();
                    errorView.setVisibility(View.GONE);
                    if(selectedChipId == R.id.chip_tracks) {
                        recyclerView.setAdapter(trackAdapter);
                        layoutManager.setSpanCount(computeSpanCount());
                        // When getItemCount() is non-zero, the earlier content is shown without a new
                        // request.
                        if(trackAdapter.getItemCount() != 0) {
                            recyclerView.setVisibility(View.VISIBLE);
                            swipeRefreshLayout.setRefreshing(false);
                            return;
                        }
                    }
                    // When tracks is selected with no items, this check is false and control falls
                    // through to the load below.
                    if(selectedChipId == R.id.chip_playlists) {
                        recyclerView.setAdapter(playlistAdapter);
                        layoutManager.setSpanCount(computeSpanCount());
                        if(playlistAdapter.getItemCount() != 0) {
                            recyclerView.setVisibility(View.VISIBLE);
                            swipeRefreshLayout.setRefreshing(false);
                            return;
                        }
                    }
                    // Reached only when the newly selected kind has no items yet.
                    loadResults();
                    recyclerView.setVisibility(View.INVISIBLE);
                    swipeRefreshLayout.setRefreshing(true);
                }
            }
        };
        TextView tracksChip = chipGroup.findViewById(R.id.chip_tracks);
        TextView playlistsChip = chipGroup.findViewById(R.id.chip_playlists);
        tracksChip.setOnClickListener(chipClickListener);
        playlistsChip.setOnClickListener(chipClickListener);
        ((TextView) chipGroup.findViewById(selectedChipId)).setTextColor(primaryColor);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Adapters are created once per fragment instance. When only the view is rebuilt, the
        // existing adapters and their items are reattached without a new request.
        if(trackAdapter == null && playlistAdapter == null) {
            trackAdapter = new SongListAdapter2(getContext()) {
                @Override
                void loadMore() {
                    // Called by the adapter when more items are wanted. A null token means the
                    // last page was reached, or no page has arrived yet.
                    if (tracksPageToken != null) {
                        loadResults();
                    }
                }
            };
            playlistAdapter = new PlaylistAdapter2(getContext(), PlaylistAdapter2.Orientation.VERTICAL, false, false) {
                @Override
                void loadMore() {
                    if (playlistsPageToken != null) {
                        loadResults();
                    }
                }
            };

            // Hide the grid and show the spinner until the first callback arrives.
            recyclerView.setVisibility(View.INVISIBLE);
            swipeRefreshLayout.setRefreshing(true);

            loadResults();
        }

        // Attaches the adapter that matches the current chip, on both first creation and view
        // recreation.
        if(selectedChipId == R.id.chip_tracks) {
            recyclerView.setAdapter(trackAdapter);
        } else if(selectedChipId == R.id.chip_playlists) {
            recyclerView.setAdapter(playlistAdapter);
        }
    }
}
