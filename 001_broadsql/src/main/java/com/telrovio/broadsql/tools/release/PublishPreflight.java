package com.telrovio.broadsql.tools.release;

import com.telrovio.broadsql.controller.shell.extension.ExtensionHost;

/**
 * The version row of the release readiness check: the release asked for must follow the last published one.
 */
final class PublishPreflight {

    private PublishPreflight() {
    }

    /**
     * Null when {@code requestedVersion} may be published after {@code publishedVersion}: both are release numbers
     * X.Y.Z and the requested one is newer. Otherwise the problem, on one line.
     */
    static String validate(String requestedVersion, String publishedVersion) {
        if (!ExtensionHost.isReleaseNumber(requestedVersion)) {
            return "the requested version '" + requestedVersion + "' is not a release number X.Y.Z";
        }
        if (!ExtensionHost.isReleaseNumber(publishedVersion)) {
            return "the published version '" + publishedVersion + "' is not a release number X.Y.Z";
        }
        if (ExtensionHost.compareVersions(requestedVersion, publishedVersion) <= 0) {
            return requestedVersion + " is not newer than the published " + publishedVersion;
        }
        return null;
    }
}
