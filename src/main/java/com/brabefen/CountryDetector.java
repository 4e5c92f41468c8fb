package com.brabefen;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

class CountryDetector {

    interface CountryCallback {
        void onCountryDetected(String country);
    }

    /**
     * Reports the upper-case country code of the network, else of the SIM, else of the default
     * locale, or null when none is known. The callback runs before this returns.
     */
    static void detectCountry(Context context, CountryCallback callback) {
        String country = null;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            country = telephonyManager.getNetworkCountryIso();
            if (country == null || country.isEmpty()) {
                country = telephonyManager.getSimCountryIso();
            }
        }
        if (country == null || country.isEmpty()) {
            country = Locale.getDefault().getCountry();
        }
        callback.onCountryDetected(country == null || country.isEmpty() ? null : country.toUpperCase(Locale.US));
    }
}
