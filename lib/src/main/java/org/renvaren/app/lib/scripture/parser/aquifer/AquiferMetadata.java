package org.renvaren.app.lib.scripture.parser.aquifer;

import java.util.LinkedHashMap;
import java.util.Map;

import org.renvaren.app.lib.scripture.parser.burrito.BurritoMetadata;

/**
 * AQuifer Burrito Metadata class.
 */
public class AquiferMetadata {
	
	/**
	 * Created once in the constructor and never replaced, so callers may keep the reference
	 * returned by getResourceMetadata and fill it in place.
	 */
	private final AquiferResourceMetadataInfo mResourceMetadata;
	private BurritoMetadata mScriptureBurrito;
	/**
	 * Keyed by article content id and kept in insertion order, so iteration follows the order in
	 * which articles were added.
	 */
	private final Map<String, AquiferArticleMetadata> mArticleMetadata;
	
	/**
	 * Initializes a new instance of the AquiferMetadata class.
	 */
	public AquiferMetadata() {
		mResourceMetadata = new AquiferResourceMetadataInfo();
		mScriptureBurrito = new BurritoMetadata();
		mArticleMetadata = new LinkedHashMap<String, AquiferArticleMetadata>();
	}

	/**
	 * Gets the resource metadata.
	 * @return the resource metadata
	 */
	public AquiferResourceMetadataInfo getResourceMetadata() {
		return mResourceMetadata;
	}

	/**
	 * Gets the Scripture Burrito metadata.
	 * @return the Scripture Burrito metadata
	 */
	public BurritoMetadata getScriptureBurrito() {
		return mScriptureBurrito;
	}

	/**
	 * Sets the Scripture Burrito metadata.
	 * @param scriptureBurrito the Scripture Burrito metadata
	 */
	public void setScriptureBurrito(BurritoMetadata scriptureBurrito) {
		// A null argument is replaced by an empty instance, so getScriptureBurrito never returns
		// null.
		mScriptureBurrito = (scriptureBurrito != null ? scriptureBurrito : new BurritoMetadata());
	}

	/**
	 * Gets the article metadata.
	 * @return the article metadata
	 */
	public Map<String, AquiferArticleMetadata> getArticleMetadata() {
		return mArticleMetadata;
	}
	
	/**
	 * Adds the article metadata.
	 * @param article the article metadata
	 */
	public void addArticleMetadata(AquiferArticleMetadata article) {
		// An article whose content id matches one already stored replaces the earlier entry but
		// keeps its original position in the map.
		mArticleMetadata.put(article.getContentId(), article);
	}

}
