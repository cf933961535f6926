package org.renvaren.app.lib.scripture.parser.burrito;

import java.util.ArrayList;
import java.util.List;

/**
 * Collection of Burrito ingredients.
 * Extends ArrayList to provide easy iteration and filtering.
 */
public class BurritoIngredients extends ArrayList<BurritoIngredient> {

	/**
	 * Adds an ingredient with the given path.
	 *
	 * @param path the file path
	 * @return the created ingredient for further configuration
	 */
	public BurritoIngredient addIngredient(String path) {
		BurritoIngredient ingredient = new BurritoIngredient();
		ingredient.setPath(path);
		add(ingredient);
		return ingredient;
	}

	/**
	 * Gets all USFM ingredients.
	 *
	 * @return list of USFM ingredients
	 */
	public List<BurritoIngredient> getUsfmIngredients() {
		List<BurritoIngredient> result = new ArrayList<>();
		for (BurritoIngredient ingredient : this) {
			// Requires a scope as well as the extension, so a .usfm file listed without a "scope"
			// is skipped.
			if (ingredient.isUsfm() && ingredient.hasScope()) {
				result.add(ingredient);
			}
		}
		return result;
	}

	/**
	 * Gets all USX ingredients.
	 *
	 * @return list of USX ingredients
	 */
	public List<BurritoIngredient> getUsxIngredients() {
		List<BurritoIngredient> result = new ArrayList<>();
		for (BurritoIngredient ingredient : this) {
			if (ingredient.isUsx() && ingredient.hasScope()) {
				result.add(ingredient);
			}
		}
		return result;
	}

	/**
	 * Gets all scripture ingredients (USFM or USX with scope).
	 *
	 * @return list of scripture ingredients
	 */
	public List<BurritoIngredient> getScriptureIngredients() {
		List<BurritoIngredient> result = new ArrayList<>();
		for (BurritoIngredient ingredient : this) {
			// A file is included once even if it matches both checks, and only when it has a
			// scope.
			if ((ingredient.isUsfm() || ingredient.isUsx()) && ingredient.hasScope()) {
				result.add(ingredient);
			}
		}
		return result;
	}

	/**
	 * Gets the LICENSE.md ingredient.
	 *
	 * @return the LICENSE ingredient, or null if not found
	 */
	public BurritoIngredient getLicenseIngredient(){
		for(BurritoIngredient ingredient: this){
			// A license file must be unscoped; a LICENSE.md that carries a scope is not returned.
			if (!ingredient.hasScope()){
				String path = ingredient.getPath();
				if (path != null) {
					// Only the last path segment is compared, so "docs/License.MD" matches as well
					// as "LICENSE.md". The first match in list order wins.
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

	/**
	 * Checks if this project has a LICENSE.md ingredient.
	 *
	 * @return true if LICENSE.md is present
	 */
	public boolean hasLicenseIngredient() {
		return getLicenseIngredient() != null;
	}

	public List<BurritoIngredient> getMarkdownIngredients() {
		List<BurritoIngredient> result = new ArrayList<>();
		for (BurritoIngredient ingredient : this) {
			// As with the scripture getters, Markdown files without a scope are left out.
			if (ingredient.isMarkdown() && ingredient.hasScope()) {
				result.add(ingredient);
			}
		}
		return result;
	}

	public List<BurritoIngredient> getJsonIngredients() {
		List<BurritoIngredient> result = new ArrayList<>();
		for (BurritoIngredient ingredient : this) {
			if (ingredient.isJson() && ingredient.hasScope()) {
				result.add(ingredient);
			}
		}
		return result;
	}
}
