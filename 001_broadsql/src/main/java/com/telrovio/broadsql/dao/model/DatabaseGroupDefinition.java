package com.telrovio.broadsql.dao.model;

/** A Database Group of the CDF: the connections of one application or system. */
public class DatabaseGroupDefinition {

    private final String id;
    private final String descr;
    private final boolean active;

    public DatabaseGroupDefinition(String id, String descr, boolean active) {
        this.id = id;
        this.descr = descr;
        this.active = active;
    }

    public String getId() {
        return id;
    }

    public String getDescr() {
        return descr;
    }

    public boolean isActive() {
        return active;
    }
}
