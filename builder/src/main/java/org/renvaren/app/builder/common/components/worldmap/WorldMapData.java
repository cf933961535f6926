package org.renvaren.app.builder.common.components.worldmap;

import java.awt.geom.Path2D;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The world map dataset: a {@code country ISO code -> Path2D} map loaded once from
 * {@code /res/map/world_map.txt}.
 *
 * <p>Each data line is {@code ISO<TAB>x,y x,y ... | x,y x,y ...} where the coordinates use the
 * fixed map space ({@link #MAP_WIDTH} by {@link #MAP_HEIGHT}).
 */
public class WorldMapData
{
	/** Width of the stored coordinate space. */
	public static final int MAP_WIDTH = 1000;
	/** Height of the stored coordinate space. */
	public static final int MAP_HEIGHT = 417;

	/** Most southern latitude included in the map. */
	public static final double LAT_MIN = -60.0;
	/** Most northern latitude included in the map. */
	public static final double LAT_MAX = 90.0;

	private static final String RESOURCE_PATH = "/res/map/world_map.txt";

	private final Map<String, Path2D> mCountryShapes = new LinkedHashMap<>();

	/** Loads the dataset from the classpath. */
	public WorldMapData()
	{
		load();
	}

	public Map<String, Path2D> getCountryShapes()
	{
		return mCountryShapes;
	}

	/**
	 * A missing resource leaves the map empty without error. Only IOException is caught, so a
	 * malformed number makes parseDouble throw NumberFormatException out of the constructor.
	 */
	private void load()
	{
		try (InputStream in = WorldMapData.class.getResourceAsStream(RESOURCE_PATH))
		{
			if (in != null)
			{
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(in, StandardCharsets.UTF_8));
				String line;
				while ((line = reader.readLine()) != null)
					parseLine(line);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	private void parseLine(String line)
	{
		// Blank lines, "#" comment lines, and lines with no tab or an empty ISO code before the
		// tab add no country.
		if (line.isEmpty() || line.startsWith("#"))
			return;
		int tabIndex = line.indexOf('\t');
		if (tabIndex <= 0)
			return;
		String isoCode = line.substring(0, tabIndex);
		String ringsPart = line.substring(tabIndex + 1);
		// Even-odd filling makes a ring that lies inside another ring of the same country a hole.
		Path2D path = new Path2D.Double(Path2D.WIND_EVEN_ODD);
		String[] rings = ringsPart.split("\\|");
		for (String ring : rings)
			addRing(path, ring);
		// A repeated ISO code replaces the earlier shape but keeps the earlier position in
		// iteration order.
		mCountryShapes.put(isoCode, path);
	}

	private void addRing(Path2D path, String ring)
	{
		boolean first = true;
		// Spaces left around "|" produce empty tokens. These have no comma and are skipped by the
		// check below.
		String[] points = ring.split(" ");
		for (String point : points)
		{
			int commaIndex = point.indexOf(',');
			if (commaIndex <= 0)
				continue;
			double x = Double.parseDouble(point.substring(0, commaIndex));
			double y = Double.parseDouble(point.substring(commaIndex + 1));
			if (first)
			{
				path.moveTo(x, y);
				first = false;
			}
			else
				path.lineTo(x, y);
		}
		path.closePath();
	}
}
