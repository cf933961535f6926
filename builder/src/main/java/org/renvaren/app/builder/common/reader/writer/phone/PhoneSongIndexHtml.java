/*
 * Builds one self-contained HTML page listing a book's songs under three tabs (by number, by
 * title, and favorites) with a search box. getHtml collects the three song lists and the
 * remembered tab from PhoneSongFavorites. It then writes inline CSS built from the app config, a
 * sticky header of tab buttons and filter input, and all three lists. Two scripts follow: one
 * switches tabs and reports the choice back as an app link, and one filters rows as the user
 * types. mSongFilter supplies the number strings, normalized titles and search text that the rows
 * and filter script compare against.
 */
package org.renvaren.app.builder.common.reader.writer.phone;

import org.renvaren.app.builder.common.reader.books.BookManager;
import org.renvaren.app.lib.common.config.style.CssRuleStyle;
import org.renvaren.app.lib.common.config.style.Style;
import org.renvaren.app.lib.common.utils.StringUtils;
import org.renvaren.app.lib.common.writer.phone.PhonePreviewHtml;
import org.renvaren.app.lib.scripture.config.Config;
import org.renvaren.app.lib.scripture.library.AppLibrary;
import org.renvaren.app.lib.scripture.library.Book;
import org.renvaren.app.lib.scripture.library.BookCollection;
import org.renvaren.app.lib.scripture.library.SongItem;
import org.renvaren.app.lib.scripture.library.SongItems;
import org.renvaren.app.lib.scripture.misc.SongFilter;
import org.renvaren.app.lib.scripture.writer.DisplayWriter;

/** Builds the song index page with number, title and favorites tabs and a search filter. */
public class PhoneSongIndexHtml
{
	private final AppLibrary mLibrary;
	private final BookCollection mBookCollection;
	private final Book mBook;
	private final String mSongsByNumberLabel;
	private final String mSongsByTitleLabel;
	private final String mFavoritesLabel;
	private final String mSearchHint;
	private final SongFilter mSongFilter;

	/** Captures the book whose songs are listed and the localized visible strings. */
	public PhoneSongIndexHtml(AppLibrary library, BookCollection bookCollection, Book book,
		DisplayWriter displayWriter, String songsByNumberLabel, String songsByTitleLabel,
		String favoritesLabel, String searchHint)
	{
		mLibrary = library;
		mBookCollection = bookCollection;
		mBook = book;
		mSongsByNumberLabel = songsByNumberLabel;
		mSongsByTitleLabel = songsByTitleLabel;
		mFavoritesLabel = favoritesLabel;
		mSearchHint = searchHint;
		mSongFilter = new SongFilter(bookCollection, book, displayWriter);
	}

	/** Produces the complete song index HTML document. */
	public String getHtml(String stylesheetFilename)
	{
		// Favorites are filtered from the number-ordered list, so the favorites tab lists them by
		// number. Titles fall back to a sort through BookManager when the book has no title list.
		SongItems songsByNumber = mBook.getSongItemsByNumber();
		SongItems songsByTitle = mBook.hasSongItemsByTitle() ? mBook.getSongItemsByTitle() :
			BookManager.getSortedSongItemsByTitle(mBookCollection, mBook);
		SongItems favorites = PhoneSongFavorites.getFavoriteSongs(mLibrary,
			mBookCollection, mBook, songsByNumber);
		// The stored tab decides which list starts visible and which button starts selected.
		String tab = PhoneSongFavorites.getTab(mLibrary, mBookCollection, mBook);
		Config config = mLibrary.getConfig();

		StringBuilder html = new StringBuilder();
		html.append("<!DOCTYPE html><html><head><meta charset=\"UTF-8\">")
			.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">");
		html.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"")
			.append(escapeHtml(stylesheetFilename)).append("\">");
		html.append("<style>");
		html.append("html,body{margin:0;min-height:100%;}")
			.append("body{background:transparent;}");
		html.append("#song-index-header{position:sticky;top:0;z-index:10;background:")
			.append(escapeHtml(getBackgroundColor(config))).append(";}");
		html.append("#song-index-tabs{display:flex;white-space:nowrap;height:48px;background:")
			.append(cssColor(config, "ui.selector.tabs", "background-color", "#000000"))
			.append(";}");
		html.append("#song-index-tabs button{flex:1 1 0;min-width:0;height:48px;padding:0 4px;")
			.append("border:0;border-bottom:2px solid transparent;background:")
			.append(cssColor(config, "ui.selector.tabs", "background-color", "#000000"))
			.append(";color:")
			.append(cssColor(config, "ui.selector.tabs", "color", "#FFFFFF"))
			.append(";font:inherit;font-size:14px;text-transform:uppercase;")
			.append("white-space:nowrap;overflow:hidden;text-overflow:ellipsis;cursor:pointer;}");
		html.append("#song-index-tabs button.selected{border-bottom-color:")
			.append(cssColor(config, "ui.selector.tabs", "color", "#FFFFFF"))
			.append(";}");
		html.append("#song-index-filter{display:block;box-sizing:border-box;")
			.append("width:calc(100% - 16px);margin:4px 8px;padding:8px 4px;border:0;")
			.append("border-bottom:2px solid #808080;border-radius:0;background:transparent;")
			.append("outline:none;font:inherit;font-size:16px;")
			.append(cssDeclarations("ui.search.entry-text"))
			.append("}");
		html.append("#song-index-filter:focus{border-bottom-color:")
			.append(cssColor(config, "ui.selector.tabs", "background-color", "#000000"))
			.append(";}");
		html.append(".song-index-list{padding:0 0 12px;}");
		// The scripts hide rows with the hidden attribute. This rule stops the row's display:flex
		// from overriding it.
		html.append(".song-index-row[hidden]{display:none;}");
		// Song rows are shown as plain list entries rather than with link styling.
		html.append(".song-index-row,.song-index-row:link,.song-index-row:visited,")
			.append(".song-index-row:hover,.song-index-row:active{text-decoration:none !important;color:inherit;}");
		html.append(".song-index-row{display:flex;align-items:center;min-height:48px;")
			.append("padding:3px 16px;border-bottom:1px solid ")
			.append(cssColor(config, "ui.song.border", "background-color", "#D3D3D3"))
			.append(";}");
		html.append(".song-index-number{flex:0 0 40px;margin:0 16px;text-align:right;white-space:nowrap;")
			.append(cssDeclarations("ui.song.number")).append("}");
		html.append(".song-index-title{min-width:0;flex:1;")
			.append(cssDeclarations("ui.song.title")).append("}");
		html.append(".song-index-row:active{background:rgba(0,0,0,.12);}");
		html.append("</style></head><body>");

		html.append("<div id=\"song-index-header\">");
		html.append("<div id=\"song-index-tabs\" role=\"tablist\">");
		appendTab(html, PhoneSongFavorites.TAB_NUMBER, mSongsByNumberLabel, tab);
		appendTab(html, PhoneSongFavorites.TAB_TITLE, mSongsByTitleLabel, tab);
		appendTab(html, PhoneSongFavorites.TAB_FAVORITES, mFavoritesLabel, tab);
		html.append("</div>");
		html.append("<input id=\"song-index-filter\" type=\"search\" autocomplete=\"off\" ")
			.append("spellcheck=\"false\" placeholder=\"")
			.append(escapeHtml(mSearchHint))
			.append("\" oninput=\"filterSongIndex(this.value)\">");
		html.append("</div>");

		// All three lists are always written. Only the list matching the stored tab lacks the
		// hidden attribute.
		appendList(html, PhoneSongFavorites.TAB_NUMBER, songsByNumber, tab);
		appendList(html, PhoneSongFavorites.TAB_TITLE, songsByTitle, tab);
		appendList(html, PhoneSongFavorites.TAB_FAVORITES, favorites, tab);

		// These names are fixed app-controlled tab identifiers, never interpolated content.
		html.append("<script>function showSongIndexTab(name){var names=")
			.append("['").append(PhoneSongFavorites.TAB_NUMBER).append("','")
			.append(PhoneSongFavorites.TAB_TITLE).append("','")
			.append(PhoneSongFavorites.TAB_FAVORITES).append("'];")
			.append("for(var i=0;i<names.length;i++){var tab=names[i];")
			.append("var button=document.getElementById('song-tab-'+tab);")
			.append("button.classList.toggle('selected',tab===name);")
			.append("button.setAttribute('aria-selected',tab===name?'true':'false');")
			.append("document.getElementById('song-index-'+tab).hidden=tab!==name;}")
			.append("if(window.appBuilderViewer){window.appBuilderViewer.onAppLink('")
			.append(PhoneSongFavorites.LINK_TAB_PREFIX).append("'+name+'")
			.append(PhoneSongFavorites.getLinkSuffix(mBookCollection, mBook))
			.append("');}}</script>");
		// The search text map is built from the number-ordered songs and keyed by song number, so
		// rows for the same song in every list share one entry.
		appendFilterScript(html, songsByNumber);
		html.append("</body></html>");
		return html.toString();
	}

	private void appendList(StringBuilder html, String name, SongItems songs, String selectedTab)
	{
		html.append("<div id=\"song-index-").append(name).append("\" class=\"song-index-list\"")
			.append(name.equals(selectedTab) ? "" : " hidden").append(">")
			.append(getSongRows(songs)).append("</div>");
	}

	private void appendTab(StringBuilder html, String name, String label, String selectedTab)
	{
		boolean selected = name.equals(selectedTab);
		// An unselected tab gets an empty class attribute. The name goes unescaped into the id and
		// onclick, so it must stay one of the fixed tab names.
		html.append("<button id=\"song-tab-").append(name).append("\" role=\"tab\" aria-selected=\"")
			.append(selected ? "true" : "false").append("\" class=\"")
			.append(selected ? "selected" : "").append("\" onclick=\"showSongIndexTab('")
			.append(name).append("')\">").append(escapeHtml(label)).append("</button>");
	}

	private void appendFilterScript(StringBuilder html, SongItems songs)
	{
		html.append("<script>var songIndexText={");
		// Null songs yield an empty object. Every text lookup then gives undefined, and only the
		// number and title checks can match.
		if (songs != null)
		{
			boolean first = true;
			for (SongItem song : songs)
			{
				if (!first)
					html.append(",");
				html.append("\"").append(song.getNumber()).append("\":\"")
					.append(StringUtils.encodeForJson(mSongFilter.getSongText(song.getNumber())))
					.append("\"");
				first = false;
			}
		}
		html.append("};");
		// Decomposes accented letters, strips combining marks, then lowercases; for example Été
		// becomes ete. Where normalize is missing, the text is only lowercased.
		html.append("function normalizeSongIndexText(s){s=s||'';")
			.append("if(s.normalize){s=s.normalize('NFD').replace(/[\\u0300-\\u036f]/g,'');}")
			.append("return s.toLowerCase();}");
		// A row matches when the query is empty, when any of its number strings starts with the
		// query, or when its title or search text contains it. data-title and the search text are
		// not normalized here, so they match only if already lowercase and mark-free. Rows in
		// hidden lists are filtered too, so the filter still holds after a tab switch.
		html.append("function filterSongIndex(value){var q=normalizeSongIndexText(value.trim());")
			.append("var rows=document.querySelectorAll('.song-index-row');")
			.append("for(var i=0;i<rows.length;i++){var row=rows[i];var match=(q==='');")
			.append("if(!match){var nums=row.getAttribute('data-nums').split('|');")
			.append("for(var j=0;j<nums.length&&!match;j++){match=(nums[j]!=='')&&(nums[j].indexOf(q)===0);}}")
			.append("if(!match){match=row.getAttribute('data-title').indexOf(q)>=0;}")
			.append("if(!match){var text=songIndexText[row.getAttribute('data-song')];")
			.append("match=(text!==undefined)&&(text.indexOf(q)>=0);}")
			.append("row.hidden=!match;}")
			// Reset the scroll position of the screen container and the window after filtering.
			.append("var screen=document.querySelector('.screen');if(screen){screen.scrollTop=0;}")
			.append("window.scrollTo(0,0);}");
		html.append("</script>");
	}

	private String getSongRows(SongItems songs)
	{
		StringBuilder rows = new StringBuilder();
		if (songs != null)
		{
			for (SongItem song : songs)
			{
				// A song's published character, when present, is shown instead of its formatted
				// number. The href and data-song always use the plain song number.
				String number = song.hasPublishedCharacter() ? song.getPublishedCharacter() :
					DisplayWriter.formatNumber(mBookCollection, mBook, song.getNumber());
				String title = DisplayWriter.formatSongTitle(song.getTitle());
				rows.append("<a class=\"song-index-row\" href=\"")
					.append("SONG-CHAPTER-")
					.append(song.getNumber()).append("\"")
					.append(" data-song=\"").append(song.getNumber()).append("\"")
					.append(" data-nums=\"")
					.append(escapeHtml(String.join("|", mSongFilter.getNumberStrings(song))))
					.append("\"")
					.append(" data-title=\"")
					.append(escapeHtml(mSongFilter.normalizeTitle(song)))
					.append("\">")
					.append("<span class=\"song-index-number\">")
					.append(escapeHtml(number)).append("</span>")
					.append("<span class=\"song-index-title\">")
					.append(escapeHtml(title)).append("</span>")
					.append("</a>");
			}
		}
		return rows.toString();
	}

	private String cssDeclarations(String styleName)
	{
		Config config = mLibrary.getConfig();
		Style style = config.getMergedStyle(styleName, mBookCollection, mBook);
		return (style != null) ? style.getDeclarationsString(config.getColorDefs(),
			config.getCurrentColorTheme(), CssRuleStyle.SINGLE_LINE) : "";
	}

	private String getBackgroundColor(Config config)
	{
		String color = config.getViewerBackgroundColor();
		// A blank or null viewer color falls back to white.
		return StringUtils.isNotBlank(color) ? color : "#FFFFFF";
	}

	private String cssColor(Config config, String styleName, String propertyName, String defaultValue)
	{
		return PhonePreviewHtml.getColor(config, styleName, propertyName, defaultValue);
	}

	private String escapeHtml(String text)
	{
		// The ampersand is replaced first so entities added by later steps are not escaped again:
		// a<b becomes a&lt;b, not a&amp;lt;b. Null becomes an empty string.
		return StringUtils.nullToEmpty(text)
			.replace("&", "&amp;")
			.replace("<", "&lt;")
			.replace(">", "&gt;")
			.replace("\"", "&quot;")
			.replace("'", "&#39;");
	}
}
