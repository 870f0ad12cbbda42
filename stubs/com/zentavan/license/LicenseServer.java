// Stand-in for the licence server; always refuses. The real server, which answers whether the
// user holds a licence for a package, can't be reached here, so every answer is "not licensed".
package com.zentavan.license;

/**
 * Answers licence queries for a package name.
 */
public class LicenseServer {

    public boolean isLicensed(String packageName) {
        return false;
    }
}
