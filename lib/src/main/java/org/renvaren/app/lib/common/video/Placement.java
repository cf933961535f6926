package org.renvaren.app.lib.common.video;

import org.renvaren.app.lib.common.utils.StringUtils;

public class Placement
{
	// Position: before, after, top, bottom
	private PlacementPosition mPosition;
	// ID of the element to insert video before/after
	private String mReference;

	// Can store any useful object.
	private Object mObject;

	// Optional caption
	private String mCaption;

	public Placement(PlacementPosition position, String reference)
	{
		mPosition = position;
		mReference = reference;
		mObject = null;
		mCaption = null;
	}

	/**
	 * equals is overridden without hashCode, so equal placements may land in different hash
	 * buckets. The attached object is ignored.
	 */
	@Override
	public boolean equals(Object anObject)
	{
		boolean result = false;
		if (this == anObject)
		{
			// They must be the same object
			result = true;
		}
		else if (anObject instanceof Placement)
		{
			Placement placement = (Placement)anObject;
			// A null reference on this side throws NullPointerException here.
			result = (mPosition == placement.getPosition() && mReference.equals(placement.getReference()));
			if (result)
			{
				// Check captions
				if (this.hasCaption())
				{
					// The other must also have a caption for them to be equal
					result = (placement.hasCaption() && mCaption.equals(placement.getCaption()));
				}
				else
				{
					// The other must NOT have a caption
					result = !placement.hasCaption();
				}
			}
		}
		return result;
	}

	public PlacementPosition getPosition()
	{
		return mPosition;
	}

	public void setPosition(PlacementPosition position)
	{
		mPosition = position;
	}

	public String getReference()
	{
		return mReference;
	}

	public boolean hasReference()
	{
		return StringUtils.isNotBlank(mReference);
	}

	public void setReference(String reference)
	{
		mReference = reference;
	}

	public Object getObject()
	{
		return mObject;
	}

	public boolean hasObject()
	{
		return (mObject != null);
	}

	public void setObject(Object object)
	{
		mObject = object;
	}

	public String getCaption()
	{
		return mCaption;
	}

	public boolean hasCaption()
	{
		return StringUtils.isNotBlank(mCaption);
	}

	public void setCaption(String caption)
	{
		mCaption = caption;
	}
}
