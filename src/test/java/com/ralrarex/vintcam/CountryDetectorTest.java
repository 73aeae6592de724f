/*
 * Tests CountryDetector against Robolectric's telephony shadow. The country code comes from the
 * SIM, otherwise from the network, is lower-cased, and is null on a CDMA phone. isInEu counts an
 * unknown country as EU but returns false on CDMA.
 */
package com.ralrarex.vintcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class CountryDetectorTest {

    Context context = RuntimeEnvironment.getApplication();
    ShadowTelephonyManager telephony = shadowOf(context.getSystemService(TelephonyManager.class));

    @Test
    public void countryFromSimElseNetworkButNotOnCdma() {
        // No SIM or network country is set yet, so there is no code.
        assertNull(CountryDetector.getCountryCode(context));
        telephony.setNetworkCountryIso("US");
        assertEquals("us", CountryDetector.getCountryCode(context));
        telephony.setSimCountryIso("GR");
        // The SIM country wins over the network one.
        assertEquals("gr", CountryDetector.getCountryCode(context));
        telephony.setSimCountryIso("");
        telephony.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        // An empty SIM country would fall back to the network, but the CDMA phone type gives null
        // anyway.
        assertNull(CountryDetector.getCountryCode(context));
    }

    @Test
    public void inEuForEuCountriesAndUnknownButNeverOnCdma() {
        assertTrue(CountryDetector.isInEu(context));
        telephony.setSimCountryIso("GR");
        assertTrue(CountryDetector.isInEu(context));
        telephony.setSimCountryIso("GB");
        // The detector still counts GB as EU.
        assertTrue(CountryDetector.isInEu(context));
        telephony.setSimCountryIso("US");
        assertFalse(CountryDetector.isInEu(context));
        telephony.setSimCountryIso("DE");
        telephony.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        // DE would count as EU, but on CDMA the answer is false.
        assertFalse(CountryDetector.isInEu(context));
    }
}
