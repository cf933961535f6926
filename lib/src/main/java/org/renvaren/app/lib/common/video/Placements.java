/*
 * An ordered list of video placements with helpers that add a placement from a position and
 * reference, replace the contents with copies of another list, and compare two lists item by item.
 */
package org.renvaren.app.lib.common.video;

import java.util.ArrayList;

public class Placements extends ArrayList<Placement>
{
	public Placements()
	{
	}

	public Placements(Placements placements)
	{
		copyFrom(placements);
	}

	public Placement add(PlacementPosition position, String reference)
	{
		Placement placement = new Placement(position, reference);
		add(placement);
		return placement;
	}

	/**
	 * Position, reference, caption and attached object are copied into new Placement objects.
	 */
	public void copyFrom(Placements placements)
	{
		// Clearing first makes this a replacement rather than an append; a null source leaves the
		// list empty.
		this.clear();
		if (placements != null)
		{
			for (Placement placement : placements)
			{
				// Each copy is a new Placement, but its caption string and attached object are the
				// same references as the source's.
				Placement copy = add(placement.getPosition(), placement.getReference());
				copy.setCaption(placement.getCaption());
				copy.setObject(placement.getObject());
			}
		}
	}

	@Override
	public boolean equals(Object anObject)
	{
		boolean result = false;
		if (this == anObject)
		{
			// They must be the same object
			result = true;
		}
		else if (anObject instanceof Placements)
		{
			Placements placements = (Placements)anObject;
			// Order matters: the same placements in a different order are not equal.
			if (placements.size() == this.size())
			{
				int i = 0;
				result = true;
				for (Placement placement : this)
				{
					if (!placement.equals(placements.get(i)))
					{
						result = false;
						break;
					}
					i++;
				}
			}
		}
		return result;
	}
}
