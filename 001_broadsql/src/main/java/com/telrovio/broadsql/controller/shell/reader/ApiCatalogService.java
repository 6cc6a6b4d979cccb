package com.telrovio.broadsql.controller.shell.reader;

import com.telrovio.broadsql.dao.api.ApiDefinitionsVault;

/** The APIs of the CDF, for TAB completion. */
public final class ApiCatalogService {

    private final ApiDefinitionsVault vault;

    public ApiCatalogService(ApiDefinitionsVault vault) {
        this.vault = vault;
    }
}
