/*
 * Licence check whose only method always returns true.
 */
package com.zalvadex.Goalify;

public class LicenseChecker {

    public static boolean CheckLicence()
    {
        return true;
    }
}
