/*
 * Wraps a context so its resources use the locale set in BaseModule, when one is set; wrapContext
 * always returns a new wrapper, around the original context if no locale is set.
 */
package com.zoho.zennonix.core;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

public final class LocaleContextWrapper extends ContextWrapper {
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        public final ContextWrapper wrapContext(Context context) {
            if (BaseModule.Companion.getLocale() != null) {
                Configuration configuration = context.getResources().getConfiguration();
                // API 24 and later build a one-entry LocaleList, make it the process default and
                // derive a new context from the changed configuration; older versions set the
                // single locale field and update the existing resources in place.
                if (Build.VERSION.SDK_INT >= 24) {
                    androidx.core.os.l_2.a();
                    LocaleList localeList = androidx.core.os.k_2.a(new Locale[]{BaseModule.Companion.getLocale()});
                    LocaleList.setDefault(localeList);
                    configuration.setLocales(localeList);
                    context = context.createConfigurationContext(configuration);
                } else {
                    configuration.locale = BaseModule.Companion.getLocale();
                    context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
                }
            }
            return new LocaleContextWrapper(context);
        }
    }

    public LocaleContextWrapper(Context context) {
        super(context);
    }
}
