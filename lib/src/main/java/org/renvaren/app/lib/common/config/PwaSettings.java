/*
 * Collects settings for a progressive web app: a repository URL and branch, a manifest name, short
 * name and description, a language code, a subdirectory, a text direction and store links. The has
 * methods test fields with StringUtils.isNotBlank. isEmpty and hasManifest combine those tests to
 * decide whether anything was configured.
 */
package org.renvaren.app.lib.common.config;

import org.renvaren.app.lib.common.utils.StringUtils;

public class PwaSettings {
	/**
	 * Considers only the repository URL and branch and the three manifest texts. An instance that
	 * sets only a language code, subdirectory, link, text direction or the default-repository flag
	 * still counts as empty.
	 */
	public boolean isEmpty() {
		return !hasRepositoryUrl() && !hasRepositoryBranch() && !hasName() && !hasShortName() && !hasDescription();
	}

	/**
	 * A manifest is written when the app has a name, short name or description for it.
	 */
	public boolean hasManifest() {
		return hasName() || hasShortName() || hasDescription();
	}

	public boolean isUseDefaultRepository() {
		return useDefaultRepository;
	}

	public void setUseDefaultRepository(boolean value) {
		useDefaultRepository = value;
	}
	/**
	 * Defaults to true; the flag is independent of repositoryUrl, so both can be set at once.
	 */
	private boolean useDefaultRepository = true;

	public String getRepositoryUrl() {
		return repositoryUrl;
	}
	public boolean hasRepositoryUrl() {
		return StringUtils.isNotBlank(repositoryUrl);
	}
	public void setRepositoryUrl(String repositoryUrl) {
		this.repositoryUrl = repositoryUrl;
	}
	private String repositoryUrl;

	public String getRepositoryBranch() {
		return repositoryBranch;
	}
	public boolean hasRepositoryBranch() {
		return StringUtils.isNotBlank(repositoryBranch);
	}
	public void setRepositoryBranch(String repositoryBranch) {
		this.repositoryBranch = repositoryBranch;
	}
	private String repositoryBranch;

	public String getName() {
		return name;
	}
	public boolean hasName() {
		return StringUtils.isNotBlank(name);
	}
	public void setName(String name) {
		this.name = name;
	}
	private String name;

	public String getShortName() {
		return shortName;
	}
	public boolean hasShortName() {
		return StringUtils.isNotBlank(shortName);
	}
	public void setShortName(String shortName) {
		this.shortName = shortName;
	}
	private String shortName;

	public String getDescription() {
		return description;
	}
	public boolean hasDescription() {
		return StringUtils.isNotBlank(description);
	}
	public void setDescription(String description) {
		this.description = description;
	}
	private String description;

	public String getLanguageCode() {
		return languageCode;
	}
	public void setLanguageCode(String languageCode) {
		this.languageCode = languageCode;
	}
	/**
	 * Has no has method and may stay null; neither isEmpty nor hasManifest checks it.
	 */
	private String languageCode;

	public String getSubDirectory() {
		return subDirectory;
	}
	public void setSubDirectory(String subDirectory) {
		this.subDirectory = subDirectory;
	}
	private String subDirectory;

	public TextDirection getTextDirection() {
		return textDirection;
	}
	public void setTextDirection(TextDirection textDirection) {
		this.textDirection = textDirection;
	}
	/**
	 * Defaults to left-to-right, so getTextDirection returns a non-null value unless a caller sets
	 * null.
	 */
	private TextDirection textDirection = TextDirection.LEFT_TO_RIGHT;

	public String getPlayLink() {
		return playLink;
	}
	public void setPlayLink(String playLink) {
		this.playLink = playLink;
	}
	private String playLink;

	public String getAppStoreLink() {
		return appStoreLink;
	}
	public void setAppStoreLink(String appStoreLink) {
		this.appStoreLink = appStoreLink;
	}
	private String appStoreLink;
}
