/*
 * Identifies one text by object ID, field name and writing system, with value equality over all
 * three; getFieldKey gives a key for the field that ignores the writing system.
 */
package org.renvaren.app.lib.dictionary.parser.flex;

final class FlexTextAddress
{
	private final String mObjectId;
	private final String mFieldName;
	private final String mWritingSystem;
	
	FlexTextAddress(String objectId, String fieldName, String writingSystem)
	{
		mObjectId = objectId;
		mFieldName = fieldName;
		mWritingSystem = writingSystem;
	}
	
	String getObjectId()
	{
		return mObjectId;
	}
	
	String getFieldName()
	{
		return mFieldName;
	}
	
	String getWritingSystem()
	{
		return mWritingSystem;
	}
	
	String getFieldKey()
	{
		return getFieldKey(mObjectId, mFieldName);
	}
	
	static String getFieldKey(String objectId, String fieldName)
	{
		return objectId + '\u001F' + fieldName;
	}
	
	@Override
	public boolean equals(Object other)
	{
		boolean result = false;
		if (other instanceof FlexTextAddress)
		{
			FlexTextAddress address = (FlexTextAddress)other;
			// All three parts must be non-null, because equals and hashCode call methods on them.
			result = mObjectId.equals(address.mObjectId) && mFieldName.equals(address.mFieldName) &&
				mWritingSystem.equals(address.mWritingSystem);
		}
		return result;
	}
	
	@Override
	public int hashCode()
	{
		int result = mObjectId.hashCode();
		result = 31 * result + mFieldName.hashCode();
		result = 31 * result + mWritingSystem.hashCode();
		return result;
	}
	
	@Override
	public String toString()
	{
		return mObjectId + '/' + mFieldName + '/' + mWritingSystem;
	}
}
