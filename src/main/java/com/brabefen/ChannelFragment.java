/*
 * Shows one channel's videos under two chips, newest and most popular, each with its own
 * SongListAdapter2 and page token, so switching chips keeps what each list has already loaded. The
 * channel arrives in the arguments either as a full object or as a url and title; without the
 * object, loadChannel fetches it first and its reply fills the newest list, after which loadVideos
 * pages whichever chip is selected. Each network reply is moved onto the UI thread and compared
 * with selectedChipId, so a reply for a chip no longer shown only stores its videos. The fragment
 * also takes over the activity's toolbar, banner image and play button, and adds or removes the
 * channel in the shared favorites list.
 */
package com.brabefen;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class ChannelFragment extends Fragment {

    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private LinearLayout chipsLayout;
    private SongListAdapter2 latestAdapter;
    private SongListAdapter2 popularAdapter;
    /**
     * Set before a page request and cleared in its reply, so a chip has at most one request
     * running and loadVideos skips a chip whose flag is set.
     */
    private boolean isLoadingLatest;
    private boolean isLoadingPopular;
    private View errorView;
    private Button retryButton;
    private SwipeRefreshLayout swipeRefresh;
    private ImageView bannerImage;
    private YoutubeChannelV2 channel;
    private String channelUrl;
    private String channelTitle;
    /**
     * Token for each list's next page; loadMore asks for more only while its token is non-null and
     * non-empty.
     */
    private String latestPageToken;
    private String popularPageToken;
    /**
     * Stays View.NO_ID only until onCreate, which replaces it with chip_latest or the restored
     * chip.
     */
    private int selectedChipId = View.NO_ID;
    private int orientation;
    private boolean isFavorite = false;

    /**
     * Columns for the grid from the stored orientation, plus one on tablets; for example a tablet
     * in landscape gets 2 + 1 = 3 and a phone in portrait gets 1.
     */
    private int getSpanCount() {
        int portraitSpan = 1;
        int landscapeSpan = 2;
        int spanNum = orientation == Configuration.ORIENTATION_LANDSCAPE ? landscapeSpan : portraitSpan;
        if (PlayerLauncher.isTablet(getResources().getConfiguration()))
            return spanNum + 1;
        else
            return spanNum;
    }

    /**
     * Fetches the channel together with its first page of newest videos. The request is always
     * tagged chip_latest, so its videos go into latestAdapter whichever chip is selected; with
     * popular selected and still empty, popular's first page is fetched next.
     */
    private void loadChannel() {
        YoutubeApi.ResultCallback callback = new YoutubeApi.ResultCallback() {
            @Override
            public void onResult(final Object result, final String nextPageToken, final int chipId) {
                // The reply is dropped when getActivity() is null, destroyed or finishing, because the UI
                // updates below go through it.
                if (getActivity() == null || getActivity().isDestroyed() || getActivity().isFinishing())
                    return;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            channel = (YoutubeChannelV2) result;
                            Glide.with(getActivity())
                                    .load(channel.getBannerUrl())
                                    .centerCrop()
                                    .into(bannerImage);
                            // The channel reply carries the first page of newest videos, so its
                            // token continues the latest list.
                            latestPageToken = nextPageToken;
                            latestAdapter.addSongs(channel.getVideos());

                            // chipId is chip_latest here; if popular was chosen while the channel
                            // loaded, its first page is fetched only now, once channel is set, and
                            // the spinner stays until that reply.
                            if (selectedChipId == chipId) {
                                recyclerView.setVisibility(View.VISIBLE);
                                swipeRefresh.setRefreshing(false);
                            } else if (popularAdapter.getItemCount() == 0)
                                loadVideos();
                        }
                        else {
                            errorView.setVisibility(View.VISIBLE);
                            swipeRefresh.setRefreshing(false);
                        }
                    }
                });
            }
        };

        YoutubeApi.fetchChannel(channelUrl, "newest", null, callback, R.id.chip_latest, false);
    }

    /**
     * Requests the next page for the selected chip only, "newest" for latest and "top" for
     * popular, continuing from that chip's token; with another request for the same chip still
     * running, the call does nothing.
     */
    private void loadVideos() {
        YoutubeApi.ResultCallback callback;
            if (selectedChipId == R.id.chip_latest && !isLoadingLatest) {
                isLoadingLatest = true;
                callback = new YoutubeApi.ResultCallback() {
                    @Override
                    public void onResult(final Object result, final String nextPageToken, final int chipId) {
                        if (getActivity() == null) return;

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Cleared on the UI thread together with the token, so a loadMore
                                // in between does not ask for the same page again.
                                isLoadingLatest = false;
                                if (result != null) {
                                    // The token moves only on success, so a retry after a failure
                                    // asks for the same page again.
                                    latestPageToken = nextPageToken;
                                    latestAdapter.addSongs(((YoutubeChannelV2) result).getVideos());
                                }
                                // A reply whose chip is no longer selected keeps its videos but
                                // leaves the visible views alone.
                                if (selectedChipId == chipId) {
                                    if (result != null) {
                                        recyclerView.setVisibility(View.VISIBLE);
                                    } else {
                                        // The error view shows only when nothing is loaded, so
                                        // a failed later page leaves the existing list visible.
                                        if (latestAdapter.getItemCount() == 0)
                                            errorView.setVisibility(View.VISIBLE);
                                    }
                                    swipeRefresh.setRefreshing(false);
                                }
                            }
                        });
                    }
                };

                YoutubeApi.fetchChannel(channelUrl, "newest", latestPageToken, callback, selectedChipId, false);
            } else if (selectedChipId == R.id.chip_popular && !isLoadingPopular) {
                isLoadingPopular = true;
                callback = new YoutubeApi.ResultCallback() {
                    @Override
                    public void onResult(final Object result, final String nextPageToken, final int chipId) {
                        if (getActivity() == null) return;

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Same handling as the latest branch, applied to the popular list
                                // and token.
                                isLoadingPopular = false;
                                if (result != null) {
                                    popularPageToken = nextPageToken;
                                    popularAdapter.addSongs(((YoutubeChannelV2) result).getVideos());
                                }
                                if (selectedChipId == chipId) {
                                    if (result != null) {
                                        recyclerView.setVisibility(View.VISIBLE);
                                    } else if (popularAdapter.getItemCount() == 0) {
                                        errorView.setVisibility(View.VISIBLE);
                                    }
                                    swipeRefresh.setRefreshing(false);
                                }
                            }
                        });
                    }
                };

                YoutubeApi.fetchChannel(channelUrl, "top", popularPageToken, callback, selectedChipId, false);
            }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The play button belongs to the activity and outlives this view, so it is hidden and its
        // listener, which reads this fragment's adapters, is dropped.
        FloatingActionButton fab = getActivity().findViewById(R.id.fab);
        fab.hide();
        fab.setOnClickListener(null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        orientation = newConfig.orientation;
        recyclerView.stopScroll();
        // The span count follows the new orientation; for example a phone turned to landscape goes
        // from 1 to 2 columns.
        layoutManager.setSpanCount(getSpanCount());
        layoutManager.requestLayout();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A saved state without the key falls back to chip_latest.
        if (savedInstanceState != null)
            selectedChipId = savedInstanceState.getInt("selected_chip_id", R.id.chip_latest);
        // View.NO_ID means no chip has been chosen yet, so latest is the default.
        if (selectedChipId == View.NO_ID)
            selectedChipId = R.id.chip_latest;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selected_chip_id", selectedChipId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.favorite) {
            // Nothing happens while channel is null, so a fragment opened by url and title can
            // only be favorited once loadChannel has returned.
            if (!isFavorite) {
                if (channel != null) {
                    isFavorite = true;
                    item.setIcon(R.drawable.ic_action_favorite);
                    // New favorites go to the front of the shared list, which is saved at once.
                    PlaylistManager.getFavoriteChannels().add(0, channel);
                    PlaylistManager.saveFavoriteChannels(getContext());
                }
            } else {
                if (channel != null) {
                    isFavorite = false;
                    item.setIcon(R.drawable.ic_action_favorite_border);
                    // The loop variable shadows the field, so this.channel is the shown channel;
                    // matching is by id, and the break right after remove stops iteration before
                    // the changed list is walked further.
                    for (YoutubeChannelV2 channel : PlaylistManager.getFavoriteChannels()) {
                        if (channel.getId().equals(this.channel.getId())) {
                            PlaylistManager.getFavoriteChannels().remove(channel);
                            PlaylistManager.saveFavoriteChannels(getContext());
                            break;
                        }
                    }
                }
            }
            return true;
        }
        else return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.actionbar_playlist_channel, menu);
        // Favorite state is found by url here while removal matches by id; isFavorite is only ever
        // set true in this loop, never cleared.
        for (YoutubeChannelV2 channel : PlaylistManager.getFavoriteChannels()) {
            if (channel.getUrl().equals(channelUrl))
                isFavorite = true;
        }
        if (isFavorite)
            menu.findItem(R.id.favorite).setIcon(R.drawable.ic_action_favorite);
        else
            menu.findItem(R.id.favorite).setIcon(R.drawable.ic_action_favorite_border);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        Bundle args = getArguments();
        // Arguments come either as a serialized channel under "channel" or as "channel_id" and
        // "channel_title", in which case channel stays null until loadChannel fills it.
        if (args.containsKey("channel")) {
            channel = (YoutubeChannelV2) args.getSerializable("channel");
            channelUrl = channel.getUrl();
            channelTitle = channel.getTitle();
        }
        else {
            channelUrl = (String) args.get("channel_id");
            channelTitle = (String) args.get("channel_title");
        }

        // This fragment takes over the activity's shared app bar: the search view is hidden and
        // the collapsing toolbar shown.
        getActivity().findViewById(R.id.search_view).setVisibility(View.GONE);
        getActivity().findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.toolbar_background).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.collapsing_toolbar).setVisibility(View.VISIBLE);

        AppBarLayout.LayoutParams params =
                (AppBarLayout.LayoutParams) getActivity().findViewById(R.id.collapsing_toolbar).getLayoutParams();
        // app bar scroll flags
        params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS_COLLAPSED);

        ((AppBarLayout)getActivity().findViewById(R.id.appbar)).setExpanded(true, false);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(channelTitle);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The banner is the activity's parallax image; it is cleared first so an image set earlier
        // does not show while this one loads.
        bannerImage = getActivity().findViewById(R.id.parallax_image);
        bannerImage.setImageDrawable(null);
        bannerImage.setVisibility(View.VISIBLE);
        if (channel != null) {
            // An empty banner url falls back to the avatar.
            Glide.with(this)
                    .load(channel.getBannerUrl().isEmpty() ? channel.getAvatarUrl() : channel.getBannerUrl())
                    .centerCrop()
                    .into(bannerImage);
        }

        FloatingActionButton fab = getActivity().findViewById(R.id.fab);
        fab.show();
        // Starts the player with the selected chip's loaded songs; with nothing loaded the tap
        // does nothing.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedChipId == R.id.chip_latest) {
                    if (latestAdapter.getItemCount() > 0)
                        PlayerLauncher.launchPlayer(getContext(), "play_now_playlist", latestAdapter.getSongs());
                } else if (selectedChipId == R.id.chip_popular) {
                    if (popularAdapter.getItemCount() > 0)
                        PlayerLauncher.launchPlayer(getContext(), "play_now_playlist", popularAdapter.getSongs());
                }
            }
        });

        orientation = getResources().getConfiguration().orientation;
        View rootView = inflater.inflate(R.layout.content_with_chips, container, false);
        recyclerView = rootView.findViewById(R.id.recyclerview);
        swipeRefresh = rootView.findViewById(R.id.swiperefresh);
        // The pull gesture is turned off; the layout serves only as a loading spinner through
        // setRefreshing.
        swipeRefresh.setEnabled(false);
        swipeRefresh.setColorSchemeResources(R.color.colorPrimary);
        errorView = rootView.findViewById(R.id.connection_error);
        retryButton = rootView.findViewById(R.id.retry_button);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without the channel the whole channel loads again; otherwise the selected chip's
                // page is asked for again.
                if (channel == null)
                    loadChannel();
                else
                    loadVideos();
                errorView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.INVISIBLE);
                swipeRefresh.setRefreshing(true);
            }
        });

        // The chips are inflated as their own layout and placed inside the horizontal scroll view.
        chipsLayout = (LinearLayout) inflater.inflate(R.layout.chips_channel, container, false);
        HorizontalScrollView horizontalScrollView = rootView.findViewById(R.id.horizontal_scroll_view);
        horizontalScrollView.addView(chipsLayout);

        layoutManager = new GridLayoutManager(getActivity(), getSpanCount());
        // On first creation latestAdapter is still null here; onViewCreated creates the adapters
        // and attaches the selected one.
        recyclerView.setAdapter(latestAdapter);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setVisibility(View.VISIBLE);

        // The selected chip's text uses the theme's primary text color and the other chips the
        // secondary one.
        TypedValue typedValue = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.textColorPrimary, typedValue, true);
        final int primaryColor = ContextCompat.getColor(getContext(), typedValue.resourceId);
        getContext().getTheme().resolveAttribute(android.R.attr.textColorSecondary, typedValue, true);
        final int secondaryColor = ContextCompat.getColor(getContext(), typedValue.resourceId);

        View.OnClickListener onChipClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the chip that is already selected does nothing.
                if (selectedChipId != v.getId()) {
                    ((TextView)chipsLayout.findViewById(selectedChipId)).setTextColor(secondaryColor);
                    ((TextView)v).setTextColor(primaryColor);
                    selectedChipId = v.getId();

                    recyclerView.stopScroll();
                    errorView.setVisibility(View.GONE);

                    if (selectedChipId == R.id.chip_latest) {
                        recyclerView.setAdapter(latestAdapter);
                        // A chip whose list already has items is shown straight away with no
                        // request.
                        if (latestAdapter.getItemCount() != 0) {
                            recyclerView.setVisibility(View.VISIBLE);
                            swipeRefresh.setRefreshing(false);
                            return;
                        }
                    } else if (selectedChipId == R.id.chip_popular) {
                        recyclerView.setAdapter(popularAdapter);
                        if (popularAdapter.getItemCount() != 0) {
                            recyclerView.setVisibility(View.VISIBLE);
                            swipeRefresh.setRefreshing(false);
                            return;
                        }
                    }

                    // An empty list loads the channel first when it is still unknown, otherwise
                    // the chip's first page, with the spinner shown until the reply.
                    if (channel == null)
                        loadChannel();
                    else
                        loadVideos();

                    recyclerView.setVisibility(View.INVISIBLE);
                    swipeRefresh.setRefreshing(true);
                }
            }
        };

        TextView chipLatest = chipsLayout.findViewById(R.id.chip_latest);
        TextView chipPopular = chipsLayout.findViewById(R.id.chip_popular);
        chipLatest.setOnClickListener(onChipClickListener);
        chipPopular.setOnClickListener(onChipClickListener);
        ((TextView)chipsLayout.findViewById(selectedChipId)).setTextColor(primaryColor);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Adapters are made once per fragment instance; when the view is recreated, for example on
        // return from the back stack, the existing adapters and their songs are reused and no
        // request is made.
        if (latestAdapter == null && popularAdapter == null) {
            latestAdapter = new SongListAdapter2(getActivity()) {
                @Override
                protected void loadMore() {
                    // More is asked for only when a next page exists and the channel is known,
                    // which keeps loadMore from running before loadChannel has returned.
                    if (latestPageToken != null && !latestPageToken.isEmpty() && channel != null)
                        loadVideos();
                }
            };
            popularAdapter = new SongListAdapter2(getActivity()) {
                @Override
                protected void loadMore() {
                    if (popularPageToken != null && !popularPageToken.isEmpty() && channel != null)
                        loadVideos();
                }
            };

            recyclerView.setVisibility(View.INVISIBLE);
            swipeRefresh.setRefreshing(true);

            // Until the channel is known only loadChannel runs; it fills the latest list and
            // triggers the popular fetch when that chip is selected.
            if (channel == null)
                loadChannel();
            else
                loadVideos();
        }

        // Attaches the selected chip's adapter, which onCreateView could not do on first creation.
        if (selectedChipId == R.id.chip_latest)
            recyclerView.setAdapter(latestAdapter);
        else if (selectedChipId == R.id.chip_popular)
            recyclerView.setAdapter(popularAdapter);
    }
}
