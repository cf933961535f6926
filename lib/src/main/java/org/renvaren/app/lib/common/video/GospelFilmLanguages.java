package org.renvaren.app.lib.common.video;

import java.util.ArrayList;
import java.util.Comparator;

import org.renvaren.app.lib.common.utils.StringUtils;

public class GospelFilmLanguages extends ArrayList<GospelFilmLanguage>
{
	public void sort()
	{
		// Create a comparator to sort alphabetically by name
		Comparator<GospelFilmLanguage> comparator = new Comparator<GospelFilmLanguage>()
		{
			@Override
			public int compare(GospelFilmLanguage lang1, GospelFilmLanguage lang2)
			{
				String name1 = StringUtils.stripAccents(lang1.getName());
				String name2 = StringUtils.stripAccents(lang2.getName());
				int comp = name1.compareTo(name2);
				// Names that are equal stay tied when either language has no films, and the stable
				// list sort then keeps their existing order.
				if (comp == 0 && !lang1.getFilms().isEmpty() && !lang2.getFilms().isEmpty())
				{
					// If names are identical, make secondary sort based on first fileset ID
					String fileset1 = lang1.getFilms().get(0).getFilesetId();
					String fileset2 = lang2.getFilms().get(0).getFilesetId();
					comp = fileset1.compareTo(fileset2);
				}
				return comp;
			}
		};
		sort(comparator);
	}
}
