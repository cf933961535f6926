/*
 * Carries state for one pass of reference-link processing: book names that found no match, a flag
 * for whether those names are now being processed, a flag allowing references with no book name
 * (false until set), and the references collected.
 */
package org.renvaren.app.lib.scripture.misc;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.lib.scripture.library.Reference;

public class ProcessRefLinkInfo
{
	private List<String> mUnmatchedBookNames;
	private boolean mProcessingUnmatchedNames;
	private boolean mAllowRefWithoutBookName;
	private List<Reference> mReferences;
	
	public ProcessRefLinkInfo()
	{
		mUnmatchedBookNames = new ArrayList<String>();
		mReferences = new ArrayList<Reference>();
		mProcessingUnmatchedNames = false;
	}
	
	/**
	 * Returns the live list, so callers add unmatched names through it; the reference methods
	 * likewise share one list.
	 */
	public List<String> getUnmatchedBookNames()
	{
		return mUnmatchedBookNames;
	}

	public boolean hasUnmatchedBookNames()
	{
		return (!mUnmatchedBookNames.isEmpty());
	}
	
	public boolean isAllowRefWithoutBookName()
	{
		return mAllowRefWithoutBookName;
	}

	public void setAllowRefWithoutBookName(boolean value)
	{
		mAllowRefWithoutBookName = value;
	}

	public boolean isProcessingUnmatchedNames()
	{
		return mProcessingUnmatchedNames;
	}
	
	public void setProcessingUnmatchedNames(boolean value)
	{
		mProcessingUnmatchedNames = value;
	}
	
	public void addReference(Reference ref)
	{
		mReferences.add(ref);
	}
	
	public List<Reference> getReferences()
	{
		return mReferences;
	}
}
