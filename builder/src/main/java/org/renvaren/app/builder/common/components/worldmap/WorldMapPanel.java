package org.renvaren.app.builder.common.components.worldmap;

import com.ibm.icu.util.ULocale;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Path2D;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.ToolTipManager;

import org.renvaren.app.builder.common.settings.Settings;

/**
 * A panel that draws an interactive world map.
 *
 * <p>Country shapes are held in a {@code Map<String, Path2D>} keyed by ISO country code.
 *
 * <p>Hovering shows a tooltip with the country name and clicking a country fires a
 * {@link WorldMapListener}.
 */
public class WorldMapPanel extends JPanel
{
	private static final Color SEA_COLOR = new Color(189, 220, 240);
	private static final Color LAND_COLOR = new Color(232, 228, 216);
	private static final Color BORDER_COLOR = new Color(92, 83, 62);

	private final Map<String, Path2D> mCountryShapes;
	private final Color mHoverColor;
	private final Color mSelectedColor;

	private String mHoveredCountryCode = "";
	private String mSelectedCountryCode = "";
	private WorldMapListener mListener;

	private int mSavedTooltipInitialDelay;

	/**
	 * Creates the map panel.
	 *
	 * @param data Provides the country shapes.
	 * @param settings Supplies the theme colors used for the hover/selection highlight.
	 */
	public WorldMapPanel(WorldMapData data, Settings settings)
	{
		// This is the data object's own map, so paint and hit-testing see any later change to it.
		mCountryShapes = data.getCountryShapes();
		mHoverColor = settings.getProgramColor();
		mSelectedColor = settings.getProgramColorDark();
		setPreferredSize(new Dimension(WorldMapData.MAP_WIDTH, WorldMapData.MAP_HEIGHT));
		setOpaque(true);
		// Registration is needed for Swing to ask getToolTipText for this panel.
		ToolTipManager.sharedInstance().registerComponent(this);
		addMouseMotionListener(new MouseMotionAdapter()
		{
			@Override
			public void mouseMoved(MouseEvent e)
			{
				updateHoveredCountry(e.getX(), e.getY());
			}
		});
		addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				selectCountryAt(e.getX(), e.getY());
			}
	
			@Override
			public void mouseExited(MouseEvent e)
			{
				setHoveredCountryCode("");
			}
		});
	}

	/** Shows tooltips immediately while this panel is visible, and restores the shared delay later. */
	@Override
	public void addNotify()
	{
		super.addNotify();
		// The initial delay is shared by every component, so it is saved before being set to 0 and
		// put back in removeNotify.
		mSavedTooltipInitialDelay = ToolTipManager.sharedInstance().getInitialDelay();
		ToolTipManager.sharedInstance().setInitialDelay(0);
	}

	@Override
	public void removeNotify()
	{
		ToolTipManager.sharedInstance().setInitialDelay(mSavedTooltipInitialDelay);
		super.removeNotify();
	}

	/**
	 * Sets a listener to notify when a country is selected.
	 *
	 * @param listener The listener to notify, or {@code null}.
	 */
	public void setListener(WorldMapListener listener)
	{
		mListener = listener;
	}

	/**
	 * Highlights the given country in the map.
	 *
	 * @param isoCode The ISO code of the country, or an empty string.
	 */
	public void setSelectedCountryCode(String isoCode)
	{
		// Programmatic selection only repaints. It never notifies the listener.
		mSelectedCountryCode = isoCode == null ? "" : isoCode;
		repaint();
	}

	private void updateHoveredCountry(int x, int y)
	{
		String code = findCountryAt(x, y);
		setHoveredCountryCode(code);
		setCursor(Cursor.getPredefinedCursor(code.isEmpty() ? Cursor.DEFAULT_CURSOR : Cursor.HAND_CURSOR));
	}

	private void setHoveredCountryCode(String code)
	{
		// Repaints only when the hovered country changes, not on every mouse move inside one
		// country.
		if (!mHoveredCountryCode.equals(code))
		{
			mHoveredCountryCode = code;
			repaint();
		}
	}

	@Override
	public String getToolTipText(MouseEvent event)
	{
		String code = findCountryAt(event.getX(), event.getY());
		// Returning null shows no tooltip over sea or outside the map.
		return code.isEmpty() ? null : new ULocale("", code).getDisplayCountry();
	}

	private void selectCountryAt(int x, int y)
	{
		String code = findCountryAt(x, y);
		// Clicking sea leaves the current selection. Clicking the selected country again notifies
		// the listener again.
		if (!code.isEmpty())
		{
			mSelectedCountryCode = code;
			repaint();
			if (mListener != null)
				mListener.onCountrySelected(code);
		}
	}

	/** Computes the fit-to-panel transform (uniform scale to fit, then centered) each time. */
	private MapTransform computeTransform()
	{
		// Uniform scale keeps the aspect ratio. For a 500x417 panel, scale = min(0.5, 1.0) = 0.5,
		// offsetX = 0 and offsetY = (417 - 208.5) / 2 = 104.25, so the map is centred vertically.
		double scale = Math.min((double) getWidth() / WorldMapData.MAP_WIDTH,
				(double) getHeight() / WorldMapData.MAP_HEIGHT);
		double offsetX = (getWidth() - WorldMapData.MAP_WIDTH * scale) / 2.0;
		double offsetY = (getHeight() - WorldMapData.MAP_HEIGHT * scale) / 2.0;
		return new MapTransform(scale, offsetX, offsetY);
	}

	/** Returns the ISO code of the country containing the given panel point, or empty. */
	private String findCountryAt(int x, int y)
	{
		String result = "";
		// A zero-sized panel would give scale 0 and a division by zero below, so it reports no
		// country.
		if (getWidth() > 0 && getHeight() > 0)
		{
			MapTransform transform = computeTransform();
			double mapX = (x - transform.offsetX) / transform.scale;
			double mapY = (y - transform.offsetY) / transform.scale;
			if (mapX >= 0 && mapX <= WorldMapData.MAP_WIDTH && mapY >= 0 &&
				 mapY <= WorldMapData.MAP_HEIGHT)
			{
				// Shapes are tested in file order, and the first one containing the point wins.
				for (Map.Entry<String, Path2D> entry : mCountryShapes.entrySet())
				{
					if (entry.getValue().contains(mapX, mapY))
					{
						result = entry.getKey();
						break;
					}
				}
			}
		}
		return result;
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		// The copy keeps the translate and scale from leaking into the caller's Graphics. It is
		// disposed in finally.
		Graphics2D g2 = (Graphics2D)g.create();
		try
		{
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setColor(getBackground());
			// Fills the whole panel, including the bands around the letterboxed map.
			g2.fillRect(0, 0, getWidth(), getHeight());
			MapTransform transform = computeTransform();
			g2.translate(transform.offsetX, transform.offsetY);
			g2.scale(transform.scale, transform.scale);
			g2.setColor(SEA_COLOR);
			g2.fillRect(0, 0, WorldMapData.MAP_WIDTH, WorldMapData.MAP_HEIGHT);
			// Set after scaling, so the border width is in map units and grows with the panel.
			g2.setStroke(new BasicStroke(1f));
			for (Map.Entry<String, Path2D> entry : mCountryShapes.entrySet())
			{
				String code = entry.getKey();
				Path2D shape = entry.getValue();
				// Selection takes precedence over hover when both name the same country.
				if (code.equals(mSelectedCountryCode))
					g2.setColor(mSelectedColor);
				else if (code.equals(mHoveredCountryCode))
					g2.setColor(mHoverColor);
				else
					g2.setColor(LAND_COLOR);
				g2.fill(shape);
				g2.setColor(BORDER_COLOR);
				g2.draw(shape);
			}
		}
		finally
		{
			g2.dispose();
		}
	}

	/** The resolved scale and centering offsets for painting and hit-testing the map. */
	private static final class MapTransform
	{
		final double scale;
		final double offsetX;
		final double offsetY;

		MapTransform(double scale, double offsetX, double offsetY)
		{
			this.scale = scale;
			this.offsetX = offsetX;
			this.offsetY = offsetY;
		}
	}
}
