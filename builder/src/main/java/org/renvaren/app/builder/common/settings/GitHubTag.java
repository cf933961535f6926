/*
 * Public-field holder for one tag's name and zipball_url.
 */
package org.renvaren.app.builder.common.settings;

public class GitHubTag {
    public String name;
    public String zipball_url;
}
