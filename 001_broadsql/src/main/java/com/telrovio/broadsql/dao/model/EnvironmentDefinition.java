package com.telrovio.broadsql.dao.model;

/**
 * An Environment of the CDF, such as DEV or PROD. Statements that may change
 * data on a connection of a Production Environment are confirmed first.
 */
public class EnvironmentDefinition {

    private final String id;
    private final boolean production;
    private final boolean active;

    public EnvironmentDefinition(String id, boolean production, boolean active) {
        this.id = id;
        this.production = production;
        this.active = active;
    }

    public String getId() {
        return id;
    }

    public boolean isProduction() {
        return production;
    }

    public boolean isActive() {
        return active;
    }
}
