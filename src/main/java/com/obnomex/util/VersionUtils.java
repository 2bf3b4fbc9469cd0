/*
 * Compares dotted version strings numerically by their first three parts. parseVersion splits a
 * string on dots into a Version holding major, minor and patch, and compareVersions orders two
 * parsed versions part by part, most significant first. Numeric comparison means "1.10" is higher
 * than "1.9".
 */
package com.obnomex.util;

public final class VersionUtils {
    // Returns 1 if the first version is lower, -1 if it is higher, 0 if both are equal.
    public static int compareVersions(final String v1String, final String v2String){
        final Version v1= parseVersion(v1String);
        final Version v2= parseVersion(v2String);
        // E.g. "1.2" vs "1.10": majors tie, minor 2 < 10, so the result is 1; "2.0" vs "1.9.9"
        // returns -1 at the major check.
        if(v1.major == v2.major && v1.minor == v2.minor && v1.patch == v2.patch){
            return 0;
        }
        if(v1.major > v2.major){ return -1; }
        if(v1.major < v2.major){ return 1; }
        if(v1.major == v2.major && v1.minor > v2.minor){ return -1; }
        if(v1.major == v2.major && v1.minor < v2.minor){ return 1; }
        if(v1.major == v2.major && v1.minor == v2.minor && v1.patch > v2.patch){ return -1; }
        if(v1.major == v2.major && v1.minor == v2.minor && v1.patch < v2.patch){ return 1; }
        return 0;
    }

    public static Version parseVersion(final String version){
        final Version ver= new Version();
        // Parts beyond the third are ignored and missing parts keep the int default 0, so "3"
        // equals "3.0.0".
        final String[] split= version.split("\\.");
        if (split.length > 0) {
            for (int k = 0; k < split.length; k++) {
                // Each part is parsed on its own, so "1.x.3" gives major 1, minor 0 and patch 3.
                if(k == 0){
                    try{
                        // A part that isn't a number throws NumberFormatException, which these
                        // catches treat as 0.
                        ver.major= Integer.parseInt(split[k]);
                    }catch(ArrayIndexOutOfBoundsException | NumberFormatException e){
                        ver.major= 0;
                    }
                }else if(k == 1){
                    try{
                        ver.minor= Integer.parseInt(split[k]);
                    }catch(ArrayIndexOutOfBoundsException | NumberFormatException e){
                        ver.minor= 0;
                    }
                }else if(k == 2){
                    try{
                        ver.patch= Integer.parseInt(split[k]);
                    }catch(ArrayIndexOutOfBoundsException | NumberFormatException e){
                        ver.patch= 0;
                    }
                }
            }
        } else {
            // Reached when split yields no parts, e.g. for "." since trailing empty strings are
            // dropped.
            ver.major = 0;
            ver.minor = 0;
            ver.patch = 0;
        }
        return ver;
    }

    public static final class Version{
        int major;
        int minor;
        int patch;
    }
}
