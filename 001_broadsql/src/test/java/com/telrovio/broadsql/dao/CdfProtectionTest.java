/*
 * Checks that h2DatabaseBase maps an H2 location to its local file. It accepts a plain path, a
 * jdbc:h2:file URL with trailing settings, a path starting at the home folder and a drive path. It
 * returns null for a server URL, an in-memory database or a blank value.
 */
package com.telrovio.broadsql.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;

import org.junit.jupiter.api.Test;

class CdfProtectionTest {

    @Test
    void findsTheBaseOfALocalH2FileOnly() {
        assertEquals(new File("./conf/x.cdf"), CdfProtection.h2DatabaseBase("./conf/x.cdf"));
        // The URL prefix is matched whatever its case, and the ;CIPHER=AES setting is dropped from
        // the file.
        assertEquals(new File("/srv/x.cdf"), CdfProtection.h2DatabaseBase("JDBC:H2:file:/srv/x.cdf;CIPHER=AES"));
        assertEquals(new File(System.getProperty("user.home") + "/x"), CdfProtection.h2DatabaseBase("~/x"));
        assertEquals(new File("C:/x"), CdfProtection.h2DatabaseBase("C:/x"));
        assertNull(CdfProtection.h2DatabaseBase("jdbc:h2:tcp://host/~/x"));
        assertNull(CdfProtection.h2DatabaseBase("mem:x"));
        assertNull(CdfProtection.h2DatabaseBase(" "));
    }
}
