package com.ralrarex.vintcam;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Locale;

/**
 * Helper class to detect the user's country.
 */
public class CountryDetector {

    /**
     * Lowercase two-letter codes, matched against the lowercased result of getCountryCode.
     */
    private static final String[] EU_COUNTRIES = {"be", "bg", "cz", "dk", "de", "ee", "ie", "gr", "es",
        "fr", "hr", "it", "cy", "lv", "lt", "lu", "hu", "mt", "nl", "at", "pl", "pt", "ro", "si",
        "sk", "fi", "se", "gb"};

    static boolean logEnabled = false;

    /**
     * Get the ISO country code from the SIM, or from the network when the phone is not a CDMA phone.
     *
     * @return the country iso code, or null if unknown
     */
    public static String getCountryCode(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            String simCountry = tm.getSimCountryIso();
            // Only a two-letter code is accepted; an empty or odd value falls through to the
            // network check.
            if (simCountry != null && simCountry.length() == 2) {
                if (logEnabled) Log.d("Geo", "country from SIM");
                return simCountry.toLowerCase(Locale.US);
            }
            // The network country is never consulted on CDMA phones.
            if (!isCdmaPhone(context)) {
                String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) {
                    if (logEnabled) Log.d("Geo", "country from network");
                    return networkCountry.toLowerCase(Locale.US);
                }
            }
        } catch (Exception e) {
            // Any failure, such as no telephony service, is logged and ends in null.
            Log.e("Geo", "Unable to check country code", e);
        }
        return null;
    }

    /**
     * Check if the user appears to be in an EU country.
     * Uses the SIM/network country; CDMA phones are never reported as in the EU.
     *
     * @return true if the user appears to be in EU
     */
    public static boolean isInEu(Context context) {
        // Checked first, so a CDMA phone returns false even when its SIM country is in the list.
        if (isCdmaPhone(context)) {
            return false;
        }
        String country = getCountryCode(context);
        if (logEnabled) Log.d("Geo", "country: " + country);
        if (country == null) {
            // unknown country counts as EU
            return true;
        }
        for (int i = 0; i < EU_COUNTRIES.length; i++) {
            if (country.equals(EU_COUNTRIES[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * False when there is no telephony service or the lookup throws.
     */
    private static boolean isCdmaPhone(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            return tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA;
        } catch (Exception e) {
        }
        return false;
    }
}
