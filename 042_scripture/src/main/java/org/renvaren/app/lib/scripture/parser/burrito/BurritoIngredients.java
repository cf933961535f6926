package org.renvaren.app.lib.scripture.parser.burrito;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps ingredients in insertion order. The filters return new lists in that order.
 */
public class BurritoIngredients extends ArrayList<BurritoIngredient> {
	/** Add a new ingredient and return it for field population. */
	public BurritoIngredient addIngredient(String path) {
		BurritoIngredient ingredient = new BurritoIngredient();
		ingredient.setPath(path);
		add(ingredient);
		return ingredient;
	}

	/** Get all USFM ingredients (that have scope/book-code). */
	public List<BurritoIngredient> getUsfmIngredients() {
		List<BurritoIngredient> result = new ArrayList<BurritoIngredient>();
		for (BurritoIngredient ingredient : this) {
			// Ingredients without a scope are left out even when the path suffix matches.
			if (ingredient.isUsfm() && ingredient.hasScope()) {
				result.add(ingredient);
			}
		}
		return result;
	}

	/** Get all USX ingredients (that have scope/book-code). */
	public List<BurritoIngredient> getUsxIngredients() {
		List<BurritoIngredient> result = new ArrayList<BurritoIngredient>();
		for (BurritoIngredient ingredient : this) {
			if (ingredient.isUsx() && ingredient.hasScope()) {
				result.add(ingredient);
			}
		}
		return result;
	}

	/** Get all USFM and USX ingredients (that have scope/book-code). */
	public List<BurritoIngredient> getScriptureIngredients() {
		List<BurritoIngredient> result = new ArrayList<BurritoIngredient>();
		for (BurritoIngredient ingredient : this) {
			if ((ingredient.isUsfm() || ingredient.isUsx()) && ingredient.hasScope()) {
				result.add(ingredient);
			}
		}
		return result;
	}

	/**
	 * Return the license.md ingredient (no scope) when present.
	 */
	public BurritoIngredient getLicenseIngredient() {
		// Only scope-less entries qualify. The file name after the last '/' must be "license.md",
		// in any case. For example "docs/LICENSE.md" matches. The first match wins.
		for (BurritoIngredient ingredient : this) {
			if (!ingredient.hasScope()) {
				String path = ingredient.getPath();
				if (path != null) {
					int sep = path.lastIndexOf('/');
					String filename = sep >= 0 ? path.substring(sep + 1) : path;
					if (filename.equalsIgnoreCase("license.md")) {
						return ingredient;
					}
				}
			}
		}
		return null;
	}

	/** Check whether a license.md ingredient (no scope) exists. */
	public boolean hasLicenseIngredient() {
		return getLicenseIngredient() != null;
	}

	/** Get all Markdown ingredients (that have scope/book-code). */
	public List<BurritoIngredient> getMarkdownIngredients() {
		List<BurritoIngredient> result = new ArrayList<BurritoIngredient>();
		for (BurritoIngredient ingredient : this) {
			if (ingredient.isMarkdown() && ingredient.hasScope()) {
				result.add(ingredient);
			}
		}
		return result;
	}
}
