package com.telrovio.broadsql.dao.api;

import com.telrovio.broadsql.controller.errors.BroadSQLException;
import com.telrovio.broadsql.dao.DatabaseDefinitionsVault;
import com.telrovio.broadsql.dao.JdbcConnector;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The API half of the CDF: the APIs and their endpoints, from the table
 * {@code CDF_API_ENDPOINTS(API_ID, ENDPOINT_ID, HTTP_METHOD, URL)}. Empty
 * until {@link #load}, and when the CDF holds no API.
 */
public class ApiDefinitionsVault {

    private final DatabaseDefinitionsVault cdf;
    private volatile Map<String, List<String>> endpoints = Map.of();

    /** The API definitions of the CDF that the connections vault has unlocked. */
    public ApiDefinitionsVault(DatabaseDefinitionsVault cdf) {
        this.cdf = cdf;
    }

    /** Reads the APIs again. */
    public void load() throws BroadSQLException {
        Map<String, List<String>> read = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        try (Connection connection = JdbcConnector.openMaintenance(cdf.getFileName(), cdf.getPassword());
                Statement statement = connection.createStatement();
                ResultSet rows = statement.executeQuery(
                        "SELECT API_ID, ENDPOINT_ID FROM CDF_API_ENDPOINTS ORDER BY API_ID, ENDPOINT_ID")) {
            while (rows.next()) {
                read.computeIfAbsent(rows.getString(1), api -> new ArrayList<>()).add(rows.getString(2));
            }
        } catch (SQLException | ReflectiveOperationException e) {
            throw new BroadSQLException("The API definitions could not be read from the CDF: "
                    + e.getLocalizedMessage(), e);
        }
        read.replaceAll((api, ids) -> List.copyOf(ids));
        endpoints = Collections.unmodifiableMap(read);
    }

    /** The endpoint ids of each API, by API id (case ignored). */
    public Map<String, List<String>> getEndpoints() {
        return endpoints;
    }
}
