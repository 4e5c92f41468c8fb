package com.google.firebase.k;

import android.net.Uri;

import com.google.android.gms.tasks.Tasks;

import java.util.Random;

/**
 * Stand-in for DynamicLink.Builder: builds a short link under the domain prefix for the deep link.
 */
public class b_2 {
    private static final Random RANDOM = new Random();
    private Uri link;
    private String domainUriPrefix;

    /** setLink */
    public b_2 a(Uri link) {
        this.link = link;
        return this;
    }

    /** setDomainUriPrefix */
    public b_2 a(String domainUriPrefix) {
        this.domainUriPrefix = domainUriPrefix;
        return this;
    }

    /** setAndroidParameters */
    public b_2 a(a_2 androidParameters) {
        return this;
    }

    /** buildShortDynamicLink(suffix option): 2 is SHORT (4 characters), else UNGUESSABLE (17). */
    public b.c.a.a.h.h<e_2> a(int option) {
        Uri shortLink;
        synchronized (c_2.class) {
            do {
                StringBuilder suffix = new StringBuilder();
                for (int i = 0; i < (option == 2 ? 4 : 17); i++)
                    suffix.append("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".charAt(RANDOM.nextInt(62)));
                shortLink = Uri.parse(domainUriPrefix + "/" + suffix);
            } while (c_2.LINKS.containsKey(shortLink));
            c_2.LINKS.put(shortLink, link);
        }
        return new b.c.a.a.h.h<>(Tasks.forResult(new e_2(shortLink)));
    }
}
