/*
 * Immutable value tying a sense ID to a semantic domain value and a boolean assigned flag, all
 * three set once by the constructor.
 */
package org.renvaren.app.lib.dictionary.parser.flex;

public final class FlexSemanticDomainUpdate
{
	private final String mSenseId;

	private final String mDomainValue;

	private final boolean mAssigned;

	/** Constructor */
	public FlexSemanticDomainUpdate(String senseId, String domainValue, boolean assigned)
	{
		mSenseId = senseId;
		mDomainValue = domainValue;
		mAssigned = assigned;
	}

	public String getSenseId()
	{
		return mSenseId;
	}

	public String getDomainValue()
	{
		return mDomainValue;
	}

	public boolean isAssigned()
	{
		return mAssigned;
	}
}
