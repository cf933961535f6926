package org.renvaren.app.lib.scripture.parser.aquifer;

import java.util.ArrayList;
import java.util.List;

/**
 * AQuifer resource metadata class.
 */
public class AquiferResourceMetadataInfo {

	private String mAquiferType;
	private String mResourceType;
	private String mTitle;
	private String mAquiferName;
	private String mVersion;
	private String mCollectionTitle;
	private String mShortName;
	/**
	 * Final and created in the constructor, so the parser can fill it in place through
	 * getLicenseInfo.
	 */
	private final AquiferLicenseInfo mLicenseInfo;
	private String mAdaptationNotice;
	private String mResourceCode;
	private String mDateCreated;
	private String mLanguage;
	/**
	 * May hold duplicates; addLocalization does not check for them.
	 */
	private final List<String> mLocalizations;
	private String mOrder;
	private String mContentType;
	
	/**
	 * Initializes a new instance of the AquiferResourceMetadataInfo class.
	 */
	public AquiferResourceMetadataInfo() {
		// String fields start empty, and every setter maps null to "", so the getters never return
		// null.
		mAquiferType = "";
		mResourceType = "";
		mTitle = "";
		mAquiferName = "";
		mVersion = "";
		mCollectionTitle = "";
		mShortName = "";
		mLicenseInfo = new AquiferLicenseInfo();
		mAdaptationNotice = "";
		mResourceCode = "";
		mDateCreated = "";
		mLanguage = "";
		mLocalizations = new ArrayList<String>();
		mOrder = "";
		mContentType = "";
	}

	/**
	 * Gets the aquifer type.
	 * @return the aquifer type
	 */
	public String getAquiferType() {
		return mAquiferType;
	}

	/**
	 * Sets the aquifer type.
	 * @param aquiferType the aquifer type
	 */
	public void setAquiferType(String aquiferType) {
		mAquiferType = (aquiferType != null ? aquiferType : "");
	}

	/**
	 * Gets the resource type.
	 * @return the resource type
	 */
	public String getResourceType() {
		return mResourceType;
	}

	/**
	 * Sets the resource type.
	 * @param resourceType the resource type
	 */
	public void setResourceType(String resourceType) {
		mResourceType = (resourceType != null ? resourceType : "");
	}

	/**
	 * Gets the title.
	 * @return the title
	 */
	public String getTitle() {
		return mTitle;
	}

	/**
	 * Sets the title.
	 * @param title the title
	 */
	public void setTitle(String title) {
		mTitle = (title != null ? title : "");
	}

	/**
	 * Gets the name of the aquifer.
	 * @return the name of the aquifer
	 */
	public String getAquiferName() {
		return mAquiferName;
	}

	/**
	 * Sets the name of the aquifer.
	 * @param aquiferName the name of the aquifer
	 */
	public void setAquiferName(String aquiferName) {
		mAquiferName = (aquiferName != null ? aquiferName : "");
	}

	/**
	 * Gets the version.
	 * @return the version
	 */
	public String getVersion() {
		return mVersion;
	}

	/**
	 * Sets the version.
	 * @param version the version
	 */
	public void setVersion(String version) {
		mVersion = (version != null ? version : "");
	}

	/**
	 * Gets the collection title.
	 * @return the collection title
	 */
	public String getCollectionTitle() {
		return mCollectionTitle;
	}

	/**
	 * Sets the collection title.
	 * @param collectionTitle the collection title
	 */
	public void setCollectionTitle(String collectionTitle) {
		mCollectionTitle = (collectionTitle != null ? collectionTitle : "");
	}

	/**
	 * Gets the short name.
	 * @return the short name
	 */
	public String getShortName() {
		return mShortName;
	}

	/**
	 * Sets the short name.
	 * @param shortName the short name
	 */
	public void setShortName(String shortName) {
		mShortName = (shortName != null ? shortName : "");
	}

	/**
	 * Gets the license information.
	 * @return the license information
	 */
	public AquiferLicenseInfo getLicenseInfo() {
		return mLicenseInfo;
	}

	/**
	 * Gets the adaptation notice.
	 * @return the adaptation notice
	 */
	public String getAdaptationNotice() {
		return mAdaptationNotice;
	}

	/**
	 * Sets the adaptation notice.
	 * @param adaptationNotice the adaptation notice
	 */
	public void setAdaptationNotice(String adaptationNotice) {
		mAdaptationNotice = (adaptationNotice != null ? adaptationNotice : "");
	}

	/**
	 * Gets the resource code.
	 * @return the resource code
	 */
	public String getResourceCode() {
		return mResourceCode;
	}

	/**
	 * Sets the resource code.
	 * @param resourceCode the resource code
	 */
	public void setResourceCode(String resourceCode) {
		mResourceCode = (resourceCode != null ? resourceCode : "");
	}

	/**
	 * Gets the date created.
	 * @return the date created
	 */
	public String getDateCreated() {
		return mDateCreated;
	}

	/**
	 * Sets the date created.
	 * @param dateCreated the date created
	 */
	public void setDateCreated(String dateCreated) {
		mDateCreated = (dateCreated != null ? dateCreated : "");
	}

	/**
	 * Gets the language.
	 * @return the language
	 */
	public String getLanguage() {
		return mLanguage;
	}

	/**
	 * Sets the language.
	 * @param language the language
	 */
	public void setLanguage(String language) {
		mLanguage = (language != null ? language : "");
	}

	/**
	 * Gets the language codes of the languages into which the resource
	 * is localized.
	 * @return the localized languages
	 */
	public List<String> getLocalizations() {
		// Returns the live list, not a copy, so changes made by callers affect this object.
		return mLocalizations;
	}
	
	/**
	 * Adds a language to the localizations.
	 * @param languageCode the language code
	 */
	public void addLocalization(String languageCode) {
		// Null or duplicate codes are stored as given.
		mLocalizations.add(languageCode);
	}
	
	/**
	 * Gets a value indicating whether this resource is localized into the 
	 * given language.
	 * @param languageCode the language code
	 * @return true if the resource is localized into the given language
	 */
	public boolean isLocalizedInto(String languageCode) {
		// Matching is exact, so case and region variants of a code do not match.
		return mLocalizations.contains(languageCode);
	}

	/**
	 * Gets the order.
	 * @return the order
	 */
	public String getOrder() {
		return mOrder;
	}

	/**
	 * Sets the order.
	 * @param order the order
	 */
	public void setOrder(String order) {
		mOrder = (order != null ? order : "");
	}

	/**
	 * Gets the content type.
	 * @return the content type
	 */
	public String getContentType() {
		return mContentType;
	}

	/**
	 * Sets the content type.
	 * @param contentType the content type
	 */
	public void setContentType(String contentType) {
		mContentType = (contentType != null ? contentType : "");
	}

}
