/*
 * Shows the lexicon's semantic domains as a tree that the user walks one level at a time, with an
 * optional search box. mCurrent holds the domain whose children are listed, where null means the
 * root list, and it is saved to shared preferences so onLexiconLoaded can restore it. filterItems
 * picks search results when the search box has non-blank text and the current tree level
 * otherwise. Both paths end in displayDomains, which builds a new adapter and click listener each
 * time. Tapping a row goes up, opens a domain that has children, or passes the domain's index
 * position to the activity's OnIndexSelectedListener.
 */
package org.renvaren.app.android.dictionary.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.EnumSet;
import java.util.List;

import org.renvaren.app.android.common.FontManager;
import org.renvaren.app.android.common.fragment.MessageDialogInfo;
import org.renvaren.app.android.dictionary.R;
import org.renvaren.app.android.dictionary.adapter.SemanticDomainListAdapter;
import org.renvaren.app.lib.common.config.ButtonType;
import org.renvaren.app.lib.common.utils.HtmlUtils;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writingsystem.WritingSystem;
import org.renvaren.app.lib.dictionary.semanticdomain.SemanticDomain;
import org.renvaren.app.lib.dictionary.semanticdomain.SemanticDomains;

public class SemanticDomainListFragment extends BaseListFragment
{
	/**
	 * Preference key for the current level; it holds the domain key, or an empty string for the
	 * root list.
	 */
	private static final String PREFS_CURRENT_DOMAIN = "semantic-domain-current";

	private IndexListFragment.OnIndexSelectedListener mCallback;
	/**
	 * Null means the root domains are listed.
	 */
	private SemanticDomain mCurrent = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// Hide the button bar of BaseListFragment.
		if (mButtonBar != null)
		{
			// The bar's parent is hidden, not the bar itself, so its whole container takes no
			// space.
			if (mButtonBar.getParent() instanceof View)
				((View)mButtonBar.getParent()).setVisibility(View.GONE);
		}

		// Without this feature no search box is set up here; isSearching and updateSearchBoxColors
		// both check mEditText for null before using it.
		if (isLexiconLoaded() && hasFeature("semantic-domain-search"))
		{
			mEditText = view.findViewById(R.id.edtText);
			mEditText.setVisibility(View.VISIBLE);
			mEditText.setHint(getString("Semantic_Domains_Search_Hint"));
			addListenerToEditText();
			updateSearchBoxColors();
		}

		return view;
	}

	@Override
	public void updateColorTheme(View view)
	{
		super.updateColorTheme(view);
		updateSearchBoxColors();
	}

	private void updateSearchBoxColors()
	{
		if (mEditText != null && isLexiconLoaded())
		{
			int color = Color.parseColor(getLexicon().getConfig().getDefaultTextColor());
			mEditText.setTextColor(color);
			// Keeps the RGB part of the text color and sets alpha to 0x99 (153 of 255), so the
			// hint is a dimmer version of the text color; for example 0xFF202020 becomes
			// 0x99202020.
			mEditText.setHintTextColor((color & 0x00FFFFFF) | 0x99000000);
		}
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		try
		{
			// A failed cast is rethrown with a message that names the activity.
			mCallback = (IndexListFragment.OnIndexSelectedListener)activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity + " must implement OnIndexSelectedListener");
		}
	}

	@Override
	public void onLexiconLoaded()
	{
		if (isLexiconLoaded())
		{
			if (getLexicon().hasSemanticDomains())
			{
				// The saved level is restored before the first display; the empty argument to
				// filterItems has no effect, because it reads the search box instead.
				mCurrent = loadCurrentDomain();
				filterItems("");
			}
		}
	}

	//region BaseListFragment implementation

	@Override
	protected String getListId()
	{
		return "semantic-domains";
	}

	@Override
	protected String getButtonStyleName()
	{
		return "ui.alphabet-button-" + getWritingSystem().getCode();
	}

	@Override
	protected String getItemTitleStyleName()
	{
		return "ui.list-item-title-" + getWritingSystem().getCode();
	}

	@Override
	protected String getItemSubtitleStyleName()
	{
		return "ui.list-item-subtitle-" + getLexicon().getMainWritingSystem().getCode();
	}

	@Override
	protected WritingSystem getWritingSystem()
	{
		return getLexicon().getSemanticDomainIndex().getWritingSystem();
	}

	@Override
	protected WritingSystem getSubtitleWritingSystem()
	{
		return getLexicon().getMainWritingSystem();
	}

	@Override
	protected void filterItems(String startsWith)
	{
		// startsWith is not used; whether to search is decided by the search box text alone.
		if (isLexiconLoaded() && getLexicon().hasSemanticDomains())
		{
			if (isSearching())
				displaySearchResults(mEditText.getText().toString());
			else
				displayItems();
		}
	}

	/**
	 * Returns true when it handled the step: an active search is cleared first, and only otherwise
	 * does the list move to the parent; a null parent brings back the root list.
	 */
	public boolean goUp()
	{
		boolean result = false;
		if (isSearching())
		{
			clearSearch();
			result = true;
		}
		else if (mCurrent != null)
		{
			showDomain(mCurrent.getParent());
			result = true;
		}
		return result;
	}

	public boolean isAtTopLevel()
	{
		return mCurrent == null && !isSearching();
	}

	//endregion

	//region Private methods

	private void showDomain(SemanticDomain domain)
	{
		mCurrent = domain;
		saveCurrentDomain();
		// -1 means no scroll position to restore, so displayDomains does not apply an old position
		// to a different level.
		mListPosition = -1;
		displayItems();
	}

	private void displayItems()
	{
		if (mListView != null && getActivity() != null)
		{
			SemanticDomains domains = getLexicon().getSemanticDomains();
			List<SemanticDomain> children = mCurrent != null ? mCurrent.getChildren() : domains.getRootDomains();
			displayDomains(mCurrent, children, false);
		}
	}

	private void displaySearchResults(String text)
	{
		if (mListView != null && getActivity() != null)
		{
			// Matches are looked up in the interface language; the list has no parent row.
			List<SemanticDomain> matches = getLexicon().getSemanticDomains().search(text, getInterfaceLanguageCode());
			displayDomains(null, matches, true);
		}
	}

	private void displayDomains(SemanticDomain current, List<SemanticDomain> domains, boolean isSearch)
	{
		if (mListView != null && getActivity() != null)
		{
			String lang = getInterfaceLanguageCode();
			// The domain language is updated before the adapter is built, so the names it reads
			// are in the interface language.
			getLexicon().updateSemanticDomainLanguage(lang);
			// Info buttons get a listener only when descriptions are enabled; otherwise the
			// adapter receives null.
			SemanticDomainListAdapter.OnInfoSelectedListener infoListener = hasFeature("semantic-domain-descriptions") ? this::showDescription : null;
			SemanticDomainListAdapter adapter = new SemanticDomainListAdapter(getActivity(), getLexicon(), getWritingSystem(), current, domains, lang, infoListener);
			if (isSearch)
				adapter.addNoMatchesRowIfEmpty();
			setListAdapter(adapter);

			Typeface titleTypeface = FontManager.INSTANCE.loadFontTypeface(getActivity(), getLexicon(), getItemTitleStyleName());
			Typeface subtitleTypeface = FontManager.INSTANCE.loadFontTypeface(getActivity(), getLexicon(), getItemSubtitleStyleName());
			adapter.setTitleFont(titleTypeface);
			adapter.setSubtitleFont(subtitleTypeface);
			updateListItemColors();

			mListView.setAdapter(adapter);

			// The listener holds this adapter, so it is replaced together with the adapter on
			// every display.
			mListView.setOnItemClickListener((a, v, position, id) -> {
				onRowSelected(adapter.getRow(position));
			});

			// A saved position is applied once and then reset, so later displays start at the top.
			if (mListPosition >= 0)
			{
				mListView.setSelection(mListPosition);
				mListPosition = -1;
			}
		}
	}

	private String getInterfaceLanguageCode()
	{
		WritingSystem ws = getConfig().getCurrentInterfaceLanguage();
		return (ws != null) ? ws.getCode() : null;
	}

	private void onRowSelected(SemanticDomainListAdapter.Row row)
	{
		// Null rows and the no-matches row do nothing.
		if (row != null && row.type != SemanticDomainListAdapter.RowType.NO_MATCHES)
		{
			if (row.type == SemanticDomainListAdapter.RowType.UP)
			{
				goUp();
			}
			else if (row.type == SemanticDomainListAdapter.RowType.DOMAIN && row.domain.hasChildren())
			{
				// The search is cleared first so that isSearching is false and the children of the
				// newly opened domain are what gets listed.
				clearSearch();
				showDomain(row.domain);
			}
			else
			{
				// A negative index position means the domain has no index item, and the tap is
				// ignored.
				if (row.domain.getIndexItemPosition() >= 0)
					mCallback.onIndexSelected(getLexicon().getSemanticDomainIndex(), row.domain.getIndexItemPosition());
			}
		}
	}

	private boolean isSearching()
	{
		// Whitespace-only text counts as not searching.
		return mEditText != null && StringUtils.isNotBlank(mEditText.getText().toString());
	}

	private void clearSearch()
	{
		if (isSearching())
		{
			hideKeyboard();
			mEditText.setText("");
		}
	}

	private void showDescription(SemanticDomain domain)
	{
		String lang = getInterfaceLanguageCode();
		// Name and description are HTML-escaped, so markup characters in them appear as plain text
		// in the dialog.
		String title = HtmlUtils.escapeHtml(domain.getDisplayName(lang));
		String message = HtmlUtils.escapeHtml(domain.getDescription(lang));
		MessageDialogInfo info = new MessageDialogInfo(title, message);
		info.setButtons(EnumSet.of(ButtonType.OK));
		showMessageDialog(info);
	}

	private void saveCurrentDomain()
	{
		Activity activity = getActivity();
		if (activity != null)
		{
			// Mode 0 is Context.MODE_PRIVATE; apply() writes in the background without blocking
			// the UI thread.
			SharedPreferences settings = activity.getSharedPreferences(PREFS_TEMPORARY, 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(PREFS_CURRENT_DOMAIN, (mCurrent != null) ? mCurrent.getKey() : "");
			editor.apply();
		}
	}

	private SemanticDomain loadCurrentDomain()
	{
		SemanticDomain result = null;

		Activity activity = getActivity();
		if (activity != null)
		{
			SharedPreferences settings = activity.getSharedPreferences(PREFS_TEMPORARY, 0);
			String number = settings.getString(PREFS_CURRENT_DOMAIN, "");
			result = getLexicon().getSemanticDomains().getDomain(number);
		}

		// Null when no activity is attached, which displayItems treats as the root list.
		return result;
	}

	//endregion
}
