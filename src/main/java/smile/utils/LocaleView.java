package smile.utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

/**
 * Utility class to define an available Locale with a description that uses the
 * default Locale at hand.
 */
public class LocaleView  implements Comparable{

  /**
   * @return the LocaleView array of available Languages in the default Locale defined.
   * @param defaultLocale Locale
   */
  public static LocaleView[] getAvailableLanguages(Locale defaultLocale) {
    return LocaleView.getLanguages(Locale.getAvailableLocales(), defaultLocale);
  }

  /**
   * @param locales Locale[]
   * @param defaultLocale Locale
   * @return LocaleView[]
   */
  public static LocaleView[] getLanguages(Locale[] locales, Locale defaultLocale) {
    HashMap map=new HashMap();
    for(int i=0;i<locales.length;i++) {
      String description=locales[i].getDisplayLanguage(defaultLocale);
      LocaleView localeView=new LocaleView(locales[i],description);
      // Keyed by description, so locales sharing a display name collapse to one entry, the later
      // replacing the earlier; under an English default, en_US and en_GB give one "English".
      map.put(localeView.toString(),localeView);
    }

    LocaleView[] localeViews=new LocaleView[map.size()];
    Iterator it=map.values().iterator();
    for(int i=0;i<localeViews.length;i++) {
      localeViews[i]=(LocaleView)it.next();
    }
    // Map values come out in no fixed order; this sorts them by description.
    Arrays.sort(localeViews);
    return localeViews;
  }

  /**
   * @return the LocaleView array of available Countries in the default Locale defined.
   * @param defaultLocale Locale
   */
  public static LocaleView[] getAvailableCountries(Locale defaultLocale) {
    Locale[] locales=Locale.getAvailableLocales();
    HashMap map=new HashMap();
    for(int i=0;i<locales.length;i++) {
      // Locales without a country have an empty display country, so they all merge into one entry
      // whose description is "".
      String description=locales[i].getDisplayCountry(defaultLocale);
      LocaleView localeView=new LocaleView(locales[i],description);
      map.put(localeView.toString(),localeView);
    }

    LocaleView[] localeViews=new LocaleView[map.size()];
    Iterator it=map.values().iterator();
    for(int i=0;i<localeViews.length;i++) {
      localeViews[i]=(LocaleView)it.next();
    }
    Arrays.sort(localeViews);
    return localeViews;
  }


  private Locale locale;
  private String description;

  /**
   * @param locale Locale
   * @param description String
   */
  public LocaleView(Locale locale, String description) {
    this.locale=locale;
    this.description=description;
  }

  /**
   * @return Locale
   */
  public Locale getLocale() {
    return locale;
  }

  /**
   * @param obj Object
   * @return int
   */
  public int compareTo(Object obj) {
    // Compares against any object's toString, so a plain String works; a null argument throws.
    return description.compareTo(obj.toString());
  }

  /**
   * @return String
   */
  public String toString() {
    return description;
  }

  /**
   * @param obj Object
   * @return boolean
   */
  public boolean equals(Object obj) {
    // Equality is by locale only, while ordering is by description, so two views can compare as 0
    // yet not be equal.
    return (obj instanceof LocaleView &&
            locale.equals(((LocaleView)obj).getLocale()));
  }

}
