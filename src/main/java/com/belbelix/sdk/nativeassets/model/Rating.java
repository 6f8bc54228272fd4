package com.belbelix.sdk.nativeassets.model;

/**
 * Native Ad Rating Model
 */
public interface Rating {

    /**
     * The value is read against getScale; this interface sets no bounds on either.
     */
    double getScale();

    double getValue();

}
