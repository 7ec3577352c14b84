package country;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The device's country: its ISO code (from the SIM, the network, then the locale), its calling
 * code, and whether the GDPR consent question applies there.
 */
public class CountryCodeProvider {
    /** UNKNOWN (0) is also what a consent never stored reads as. */
    public enum ConsentState { UNKNOWN, ISTRUE, ISFALSE }

    private static final List<String> GDPR_COUNTRIES = Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT",
            "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO", "GB", "CH");

    public String getCountryIso(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String iso = tm == null ? null : tm.getSimCountryIso();
        if ((iso == null || iso.length() != 2) && tm != null)
            iso = tm.getNetworkCountryIso();
        if (iso == null || iso.length() != 2)
            iso = Locale.getDefault().getCountry();
        return iso.toUpperCase(Locale.US);
    }

    /** The calling code without "+", e.g. "55" for Brazil; "" when the country is not known. */
    public String getPhonePrefix(Context context) {
        int code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(getCountryIso(context));
        return code == 0 ? "" : String.valueOf(code);
    }

    /** Asks (UNKNOWN) in the countries where GDPR applies, else needs no consent (ISFALSE). */
    public ConsentState resolveConsent(Activity activity) {
        return GDPR_COUNTRIES.contains(getCountryIso(activity)) ? ConsentState.UNKNOWN : ConsentState.ISFALSE;
    }
}
