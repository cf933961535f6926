/*
 * Mutable holder for keystore settings: file name, store password, key alias and its password, a
 * validity period in days, and the name, unit, organisation, city, state and country fields. Each
 * field has a plain getter and setter and nothing is checked, so every string field stays null
 * until set and the caller must fill in whatever later code needs.
 */
package org.renvaren.app.builder.common.utils;

public class KeyStoreInfo {
	
	private String m_filename;
	private String m_password;
	private String m_alias;
	private String m_aliasPassword;
	/**
	 * Default validity is 365 * 10 = 3650 days, kept unless setValidityDays replaces it; the
	 * setter accepts any int, including zero or negative values.
	 */
	private int m_validityDays = 365 * 10;
	private String m_firstLastName;
	private String m_orgUnit;
	private String m_organisation;
	private String m_city;
	private String m_state;
	private String m_country;
	
	public KeyStoreInfo() {
		
	}

	public String getFilename() {
		return m_filename;
	}

	public void setFilename(String filename) {
		this.m_filename = filename;
	}

	public String getPassword() {
		return m_password;
	}

	public void setPassword(String password) {
		this.m_password = password;
	}

	public String getAlias() {
		return m_alias;
	}

	public void setAlias(String alias) {
		this.m_alias = alias;
	}

	public String getAliasPassword() {
		return m_aliasPassword;
	}

	public void setAliasPassword(String aliasPassword) {
		this.m_aliasPassword = aliasPassword;
	}

	public int getValidityDays() {
		return m_validityDays;
	}

	public void setValidityDays(int numDays) {
		this.m_validityDays = numDays;
	}

	public String getFirstLastName() {
		return m_firstLastName;
	}

	public void setFirstLastName(String firstLastName) {
		this.m_firstLastName = firstLastName;
	}

	public String getOrgUnit() {
		return m_orgUnit;
	}

	public void setOrgUnit(String orgUnit) {
		this.m_orgUnit = orgUnit;
	}

	public String getOrganisation() {
		return m_organisation;
	}

	public void setOrganisation(String organisation) {
		this.m_organisation = organisation;
	}

	public String getCity() {
		return m_city;
	}

	public void setCity(String city) {
		this.m_city = city;
	}

	public String getState() {
		return m_state;
	}

	public void setState(String state) {
		this.m_state = state;
	}

	public String getCountry() {
		return m_country;
	}

	public void setCountry(String country) {
		this.m_country = country;
	}
}
