package com.brabefen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.AppBarLayout;

public class SearchFragment extends Fragment {

    @Override
    public void U() {
        super.U();
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        // Shows the search view again; PlaylistFragment2 hides it while a playlist is open.
        g().findViewById(R.id.search_view).setVisibility(View.VISIBLE);
        g().findViewById(R.id.collapsing_toolbar).setVisibility(View.VISIBLE);
        final AppBarLayout appBarLayout = (AppBarLayout) g().findViewById(R.id.appbar);
        appBarLayout.a(true,false);
        return view;
    }
}
