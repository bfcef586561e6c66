/*
 * Stand-in for androidx.core's ConfigurationCompat (androidx.core is not served as a jar): only
 * getLocales, which the SDK calls for the user's language.
 */
package androidx.core.os;

import android.content.res.Configuration;
import android.os.LocaleList;

import java.util.Locale;

public final class ConfigurationCompat {
    private ConfigurationCompat() {
    }

    public static Locales getLocales(Configuration configuration) {
        return new Locales(configuration.getLocales());
    }

    /**
     * The part of LocaleListCompat the SDK uses.
     */
    public static final class Locales {
        private final LocaleList list;

        Locales(LocaleList list) {
            this.list = list;
        }

        public Locale get(int index) {
            return list.get(index);
        }
    }
}
