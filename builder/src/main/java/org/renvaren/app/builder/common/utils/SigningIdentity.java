/*
 * Represents a code-signing identity as a hex hash plus a quoted name, the form found in security
 * tool output, and holds the certificate state and expiration that SigningUtils stores on it. The
 * single-string constructor and the static helpers split text like AB12 "Apple Dev" into its
 * parts, and getIdentity joins the parts back into that form.
 */
package org.renvaren.app.builder.common.utils;

import java.util.Objects;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.utils.StringUtils;

public class SigningIdentity {

    public enum CertificateState {
        Valid,
        Expired,
        Revoked,
        NotPresent,
        NotSet
    }

    /**
     * Compiled lazily by getPattern and shared by all instances.
     */
    private static Pattern mPattern = null;
    private String mHash = "";
    private String mName = "";
    private CertificateState mState = CertificateState.NotSet;
    private String mExpiration = "";

    public SigningIdentity(String name, String hash) {
        mHash = hash;
        mName = name;
    }

    public SigningIdentity(String identity) {
        if (StringUtils.isNotBlank(identity)) {
            int pos = identity.indexOf('"');
            // Expects a hash, a space, then the quoted name. For AB12 "Apple Dev" the quote is at
            // index 5, the hash is characters 0 to 3, and the name drops both quotes. Text with no
            // quote past index 2 leaves both fields empty.
            if (pos > 2) {
                mHash = identity.substring(0, pos - 1);
                mName = identity.substring(pos + 1, identity.length() - 1);
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (null == o) return false;
        if (getClass() != o.getClass()) return false;
        SigningIdentity identity = (SigningIdentity)o;
        // Only hash and name decide equality; state and expiration are ignored.
        return Objects.equals(mHash, identity.mHash) &&
                Objects.equals(mName, identity.mName);
    }

    public String getIdentity() {
        return mHash + " \"" + mName + "\"";
    }

    public String getHash() {
        return mHash;
    }

    public String getName() {
        return mName;
    }

    public void setState(CertificateState state) {
        mState = state;
    }

    public CertificateState getState() {
        return mState;
    }

    public void setExpiration(String expiration) {
        mExpiration = expiration;
    }

    public String getExpiration() {
        return mExpiration;
    }

    public static Pattern getPattern() {
        if (mPattern == null) {
            // matches: <hex hash> "Apple ..." or <hex hash> "iPhone ..."
            mPattern = Pattern.compile("([0-9A-Fa-f]+ \\\"((?:iPhone|Apple) .*)\\\")");
        }
        return mPattern;
    }

    public static String getCertificateHash(String identity) {
        if (StringUtils.isNotBlank(identity)) {
            // Returns the text before the first space, or "" when the text is blank, has no space
            // or starts with one.
            int pos = identity.indexOf(' ');
            if (pos > 0) {
                return identity.substring(0, pos);
            }
        }
        return "";
    }

    public static String getCertificateName(String identity) {
        if (StringUtils.isNotBlank(identity)) {
            int pos = identity.indexOf('"');
            if (pos > 0) {
                // Assumes the name ends in a closing quote, which is cut off as the last
                // character.
                return identity.substring(pos + 1, identity.length() - 1);
            }
        }
        return "";
    }
}
