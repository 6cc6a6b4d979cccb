package com.telrovio.broadsql.controller.shell.scriptlibrary;

import com.telrovio.broadsql.controller.shell.commands.core.catalog.EntryMetadata;

/**
 * The Script Library's search predicate: a case-insensitive substring match over the cataloged
 * fields - path, description and any tag.
 */
public final class ScriptSearch {

    private ScriptSearch() {
    }

    /**
     * Does an asset match the query? Matches the path, the metadata description and any tag -
     * case-insensitively. A {@code null} path or {@code null} metadata simply limit the fields.
     *
     * @param path       the asset's visible (catalog) path, or null
     * @param metadata   the asset's metadata, or null
     * @param queryLower the search text, already lowercased by the caller
     * @return true if the query is a substring of any cataloged field
     */
    public static boolean matches(String path, EntryMetadata metadata, String queryLower) {
        // Only the fields are lowercased, so a query with capitals never matches. An empty query
        // matches any non-null path or description and any tag.
        if (path != null && path.toLowerCase().contains(queryLower)) {
            return true;
        }
        if (metadata == null) {
            return false;
        }
        String description = metadata.getDescription();
        if (description != null && description.toLowerCase().contains(queryLower)) {
            return true;
        }
        // getTags() is iterated without a check, so metadata must supply a non-null collection of
        // non-null tags.
        for (String tag : metadata.getTags()) {
            if (tag.toLowerCase().contains(queryLower)) {
                return true;
            }
        }
        return false;
    }
}
