package com.gartabex.data;

import com.gartabex.billing.impl.ProductEntitlement;
import com.gartabex.util.EntitlementUtil;
import com.gartabex.util.TimeTrackingUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The logged-in account: its id, country, balance and the entitlements it holds.
 */
public class User {

    private String userId;

    private String country;

    private double balance;

    private String currencyType;

    private Persona currentPersona;

    private List<ProductEntitlement> entitlements = new ArrayList<>();

    public String getUserId() {
        return userId;
    }

    public String getCountry() {
        return country;
    }

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public String getCurrencyType() {
        return currencyType;
    }

    public Persona getCurrentPersona() {
        return currentPersona;
    }

    public Collection<Entitlement> getEntitlements() {
        return entitlements == null ? Collections.<Entitlement>emptyList()
                : Collections.<Entitlement>unmodifiableCollection(entitlements);
    }

    public boolean hasEntitlement(String code) {
        return hasEntitlement(code, false);
    }

    /**
     * True only when the user holds an entitlement with exactly this code that has not expired;
     * an expiration date of 0 means it never expires. No setting lets an expired entitlement
     * count, so overrideChecks changes nothing here.
     */
    public boolean hasEntitlement(String code, boolean overrideChecks) {
        if (!EntitlementUtil.hasEntitlement(this, code)) {
            return false;
        }
        long now = TimeTrackingUtil.getCurrentTime();
        for (ProductEntitlement entitlement : entitlements) {
            if (code.equals(entitlement.getCode())
                    && (entitlement.getExpirationDate() <= 0 || entitlement.getExpirationDate() > now)) {
                return true;
            }
        }
        return false;
    }
}
