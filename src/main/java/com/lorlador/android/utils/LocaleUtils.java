package com.lorlador.android.utils;

import java.util.Locale;

/**
 * Builds the header value from language and country, leaving out the variant.
 */
public class LocaleUtils {

    /**
     * Generates an accept-language header from the specified {@link Locale}
     * <p/>
     * i.e., en, en-US
     * 
     * @param locale
     *            {@link Locale} object
     */
    public static String generateAcceptLanguageHeader(Locale locale) {
        StringBuilder sb = new StringBuilder();
        sb.append(locale.getLanguage());
        // A locale without a country gives just the language, e.g. "en" rather than "en-US".
        if (!locale.getCountry().isEmpty()) {
            sb.append("-").append(locale.getCountry());
        }

        return sb.toString();
    }

}
