package com.brabefen;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * The launcher: hosts the screens in frame_container, with Search and Library as the two
 * top-level screens of the bottom navigation.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.toolbar));

        YoutubePlayer.initialize(getApplicationContext());
        PlayerLauncher.init(this);
        PlaylistManager.loadPlaylists(this);

        BottomNavigationView navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // A top-level screen drops whatever was opened on top of the other one.
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.frame_container, item.getItemId() == R.id.navigation_search ? new SearchFragment() : new LibraryFragment())
                        .commit();
                return true;
            }
        });
        navigation.setOnNavigationItemReselectedListener(new BottomNavigationView.OnNavigationItemReselectedListener() {
            @Override
            public void onNavigationItemReselected(MenuItem item) {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);
                if (fragment instanceof LibraryFragment) {
                    ((LibraryFragment) fragment).animateScrollToTop();
                }
            }
        });

        ((SearchView) findViewById(R.id.search_view)).setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Bundle args = new Bundle();
                args.putString("search_query", query);
                SearchResultsFragment fragment = new SearchResultsFragment();
                fragment.setArguments(args);
                open(fragment);
                // false lets the search view close the keyboard.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        // On recreation the fragment manager and the navigation restore themselves.
        if (savedInstanceState == null) {
            navigation.setSelectedItemId(R.id.navigation_library);
            openChannel(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openChannel(intent);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * The player's channel avatar and the queue's "artist" item relaunch the app with channel_id
     * and channel_title, which ChannelFragment reads as its arguments.
     */
    private void openChannel(Intent intent) {
        if (intent.hasExtra("channel_id")) {
            ChannelFragment fragment = new ChannelFragment();
            fragment.setArguments(intent.getExtras());
            open(fragment);
        }
    }

    private void open(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_container, fragment)
                .addToBackStack(null)
                .commit();
    }
}
