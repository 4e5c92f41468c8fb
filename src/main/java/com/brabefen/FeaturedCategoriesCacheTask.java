/*
 * After sign-in, reads the cached featured playlist categories for the requested country and lets
 * FeaturedCategoriesListener decide between serving them and fetching again. Each of the seven
 * listed codes has its own document name. Every other code, for example BR, reads the shared
 * global1 document, which matches where FeaturedCategoriesFetchTask writes. country must not be
 * null, since equals is called on it.
 */
package com.brabefen;

import com.google.firebase.firestore.FirebaseFirestore;

final class FeaturedCategoriesCacheTask implements FirebaseAuthHelper.SignInCallback {

    final String country;
    final YoutubeAdapter.ResultCallback callback;

    FeaturedCategoriesCacheTask(final String country, final YoutubeAdapter.ResultCallback callback){
        this.country = country;
        this.callback = callback;
    }

    @Override
    public void onComplete(){
        // Only these countries have their own categories document, the rest share the global one
        (country.equals("US") || country.equals("UK") || country.equals("FR") || country.equals("ES")
                || country.equals("DE") || country.equals("IT") || country.equals("PL")
                ? FirebaseFirestore.getInstance().document("playlist_categories/" + this.country)
                : FirebaseFirestore.getInstance().document("playlist_categories/global1"))
                .get().addOnCompleteListener(new FeaturedCategoriesListener(this));
    }

}
