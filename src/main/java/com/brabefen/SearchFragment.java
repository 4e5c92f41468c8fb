/*
 * Inflates the search screen and prepares the host activity's shared views for it by showing the
 * search view and collapsing toolbar and expanding the app bar without animation. onDestroyView
 * only defers to the superclass.
 */
package com.brabefen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.AppBarLayout;

public class SearchFragment extends Fragment {

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        getActivity().findViewById(R.id.search_view).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.collapsing_toolbar).setVisibility(View.VISIBLE);
        final AppBarLayout appBarLayout = getActivity().findViewById(R.id.appbar);
        appBarLayout.setExpanded(true,false);
        return view;
    }
}
