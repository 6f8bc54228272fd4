package com.gartabex.util;

import java.util.Currency;
import java.util.Locale;

public class CurrencyUtil {

    /**
     * The symbol a currency has where it is used ("$" for USD and for CAD, "€" for EUR); the code
     * itself when it is unknown or has no local symbol.
     */
    public static String getCurrencySymbolForCode(String code) {
        Currency currency;
        try {
            currency = Currency.getInstance(code);
        } catch (RuntimeException e) {
            return code;
        }
        for (Locale locale : Locale.getAvailableLocales()) {
            if (locale.getCountry().length() == 2 && locale.getVariant().length() == 0) {
                try {
                    if (currency.equals(Currency.getInstance(locale))) {
                        return currency.getSymbol(locale);
                    }
                } catch (RuntimeException e) {
                    // a region without a currency
                }
            }
        }
        return currency.getSymbol(Locale.US);
    }
}
