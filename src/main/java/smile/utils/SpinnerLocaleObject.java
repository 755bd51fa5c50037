/*
 * Wraps a Locale for a picker, showing its country name in the default display locale and
 * returning empty strings when no locale is set. getLocales collects one entry per distinct
 * country display name from the available locales.
 */
package smile.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SpinnerLocaleObject {

    private Locale locale;

    public SpinnerLocaleObject() {
    
    }

    public SpinnerLocaleObject(Locale locale) {
        this.locale = locale;
    }

    public String toString() {
        return locale == null ? "" : locale.getDisplayCountry();
    }

    public String getCountryCode() {
        return (locale == null || locale.getCountry() == null) ? "" : locale.getCountry();
    }

    public String getLanguageCode() {
        return locale == null ? "" : locale.getLanguage();
    }

    public static List<SpinnerLocaleObject> getLocales() {
        Locale locales[] = Locale.getAvailableLocales();
        List<SpinnerLocaleObject> spinnerLocales = new ArrayList<SpinnerLocaleObject>();

        List<String> countries = new ArrayList<String>();

        for (Locale locale : locales) {
            // Skips locales whose country code or country display name is blank, so language-only
            // locales never appear.
            if (locale.getCountry() != null && locale.getCountry().trim().length() != 0
                   && locale.getDisplayCountry() != null && locale.getDisplayCountry().trim().length() != 0) {
                SpinnerLocaleObject sp = new SpinnerLocaleObject(locale);
                // Deduplicates by display name, keeping only the first locale met for each
                // country.
                if (!countries.contains(sp.toString())) {
                    countries.add(sp.toString());
                    spinnerLocales.add(sp);
                }
            }
        }
        countries.clear();
        countries = null;
        return spinnerLocales;
    }

}
