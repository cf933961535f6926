/*
 * A named list type for GitHubTag entries, with no members of its own.
 */
package org.renvaren.app.builder.common.settings;

import java.util.ArrayList;

public class GitHubTags extends ArrayList<GitHubTag>
{
}
