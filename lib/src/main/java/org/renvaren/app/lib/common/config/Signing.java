/*
 * Holds signing settings as plain strings: the keystore file name, the keystore password, the key
 * alias and the alias password, with separate encrypted strings for both passwords. Every field
 * starts empty and each setter turns null into an empty string, so no getter returns null.
 * hasAliasPassword reports whether the plain alias password is non-blank; it does not look at the
 * encrypted form.
 */
package org.renvaren.app.lib.common.config;

import org.renvaren.app.lib.common.utils.StringUtils;

public class Signing {
    private String mKeystoreFilename = "";
    private String mKeystorePassword = "";
    private String mKeystorePasswordEncrypted = "";
    private String mAlias = "";
    private String mAliasPassword = "";
    private String mAliasPasswordEncrypted = "";

    public String getKeystoreFilename() { return mKeystoreFilename; }

    public void setKeystoreFilename(String value) { mKeystoreFilename = value != null ? value : ""; }

    public String getKeystorePassword() { return mKeystorePassword; }

    public void setKeystorePassword(String value) { mKeystorePassword = value != null ? value : ""; }

    public String getKeystorePasswordEncrypted() { return mKeystorePasswordEncrypted; }

    public void setKeystorePasswordEncrypted(String value) { mKeystorePasswordEncrypted = value != null ? value : ""; }

    public String getAlias() { return mAlias; }

    public void setAlias(String value) { mAlias = value != null ? value : ""; }

    public String getAliasPassword() { return mAliasPassword; }

    public void setAliasPassword(String value) { mAliasPassword = value != null ? value : ""; }

    public String getAliasPasswordEncrypted() { return mAliasPasswordEncrypted; }

    public void setAliasPasswordEncrypted(String value) { mAliasPasswordEncrypted = value != null ? value : ""; }

    public boolean hasAliasPassword() {
        return StringUtils.isNotBlank(mAliasPassword);
    }
}
