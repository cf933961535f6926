/*
 * Queries the macOS security tool for code-signing identities, their certificate state and their
 * expiry date. getSigningIdentities parses matching output lines into SigningIdentity objects.
 * getCertificateState and getCertificateExpireDate run bash pipelines through
 * FileUtils.executeCommandToStringList and store their answers on the identity: the state on every
 * lookup, and the date once found. The expiry lookup calls getCertificateState first and returns a
 * localised message instead of a date for any certificate that is not valid.
 */
package org.renvaren.app.builder.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.utils.StringManager;
import org.renvaren.app.lib.common.utils.StringUtils;

public class SigningUtils {

    public static ArrayList<SigningIdentity> getSigningIdentities(String name, boolean valid) {
        ArrayList<SigningIdentity> result = new ArrayList<SigningIdentity>();

        // On any other platform the list comes back empty.
        if (OsUtils.isMac()) {
            String [] cmdArray;
            if (valid) {
                cmdArray = new String[]{"security", "find-identity", "-v", "-p", "codesigning"}; // valid only
            } else {
                cmdArray = new String[]{"security", "find-identity", "-p", "codesigning"}; // including invalid
            }

            List<String> lines = FileUtils.executeCommandToStringList(cmdArray);

            Pattern pattern = SigningIdentity.getPattern();
            for (String line : lines) {
                Matcher m = pattern.matcher(line);
                // find lets the identity sit anywhere in the line; group 1 goes to the parsing
                // constructor.
                if (m.find()) {
                    SigningIdentity identity = new SigningIdentity(m.group(1));
                    // A non-blank name keeps only identities whose name matches it, ignoring case;
                    // a null or blank name keeps all of them.
                    if (StringUtils.isNotBlank(name)) {
                        if (!identity.getName().equalsIgnoreCase(name)) {
                            continue;
                        }
                    }
                    result.add(identity);
                }
            }
        }
        return result;
    }

    public static ArrayList<SigningIdentity> getAvailableSigningIdentities() {
        return getSigningIdentities(null, true);
    }

    public static ArrayList<SigningIdentity> getMatchingSigningIdentities(String name) {
        return getSigningIdentities(name, false);
    }

    // Escapes text for use inside a double-quoted bash string
    private static String escapeForDoubleQuotes(String text) {
        if (text == null) {
            return null;
        }
        // Backslashes are escaped first so that the backslashes added before quote, dollar and
        // backtick are not doubled: a"b$c becomes a\"b\$c.
        return text.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$").replace("`", "\\`");
    }

    /*
        Looks up the identity's hash in the codesigning identities:
        not listed - not present
        contains CSSMERR_TP_CERT_EXPIRED - expired
        contains CSSMERR_TP_CERT_REVOKED - revoked
        otherwise - valid
     */
    public static SigningIdentity.CertificateState getCertificateState(SigningIdentity identity) {
        // A stored state is returned without running the command again, so a state stays fixed
        // once set, including NotPresent.
        if (identity.getState() != SigningIdentity.CertificateState.NotSet) {
            return identity.getState();
        }
        SigningIdentity.CertificateState result = SigningIdentity.CertificateState.NotPresent;

        String hash = identity.getHash();
        if (StringUtils.isNotBlank(hash)) {
            // The hash is searched for in the listing without -v, which also includes invalid
            // identities, and only the first matching line is read.
            String cmd = String.format("security find-identity -p codesigning | grep \"%s\"", escapeForDoubleQuotes(hash));
            String[] cmdArray = {"bash", "-c", cmd,};
            List<String> lines = FileUtils.executeCommandToStringList(cmdArray);

            if ((lines != null) && !lines.isEmpty()) {
                String entry = lines.get(0);
                if (entry.contains("CSSMERR_TP_CERT_EXPIRED")) {
                    result = SigningIdentity.CertificateState.Expired;
                } else if (entry.contains("CSSMERR_TP_CERT_REVOKED")) {
                    result = SigningIdentity.CertificateState.Revoked;
                } else {
                    result = SigningIdentity.CertificateState.Valid;
                }
            }
        }

        // Stored even when the result is NotPresent.
        identity.setState(result);
        return result;
    }

    public static String getCertificateExpireDate(SigningIdentity identity) {
        String result = "";

        if (identity != null) {
            // A stored date is returned at once; a null identity gives "".
            if (StringUtils.isNotBlank(identity.getExpiration())) {
                return identity.getExpiration();
            }
            String name = identity.getName();

            SigningIdentity.CertificateState state = getCertificateState(identity);
            // Any state other than Valid returns the localised message for that state, and
            // NotPresent falls to the missing-certificate text.
            if (state != SigningIdentity.CertificateState.Valid) {
                String id;
                switch (state) {
                    case Expired:
                        id = "Signing_iOS_Certificate_Expired";
                        break;
                    case Revoked:
                        id = "Signing_iOS_Certificate_Revoked";
                        break;
                    default:
                        id = "Signing_iOS_Certificate_Missing";
                }
                return StringManager.INSTANCE.getString(id);
            }

            // prints the SHA-1 hash of each matching certificate followed by its end date
            String cmd = String.format("security find-certificate -a -p -Z -c \"%s\" | awk '" +
                    "/SHA-1 hash:/ { print $3 } " +
                            "/-----BEGIN CERTIFICATE-----/ { cert = \"\" } " +
                            "{ cert = cert $0 \"\\n\" } " +
                            "/-----END CERTIFICATE-----/ { " +
                            "openssl = \"openssl x509 -noout -enddate | cut -f2 -d=\"; " +
                            "print cert | openssl; " +
                            "close(openssl)" +
                            " }" +
                            "'",
                    escapeForDoubleQuotes(name));
            String[] cmdArray = {"bash", "-c", cmd,};
            List<String> lines = FileUtils.executeCommandToStringList(cmdArray);

            if ((lines != null) && !lines.isEmpty()) {
                // The output alternates a hash line and a date line, so lines are read in pairs,
                // and i + 1 < size skips a trailing unpaired line. For [H1, D1, H2, D2] and an
                // identity hash equal to H2 ignoring case, the result is D2.
                for (int i = 0; i + 1 < lines.size(); i += 2) {
                    String hash = lines.get(i);
                    String expiration = lines.get(i + 1);
                    if (identity.getHash().equalsIgnoreCase(hash)) {
                        identity.setExpiration(expiration);
                        result = expiration;
                        break;
                    }
                }
            }
        }

        // If no hash matches, the result is "" and nothing is stored, so the next call runs the
        // command again.
        return result;
    }
}
