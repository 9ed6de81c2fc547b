/*
 * Holds one property value of a single kind, long, string or base64 string, tagged by valueType.
 * Each setter first resets every field to 0 or an empty string, then stores the value only if the
 * passed type matches that setter; otherwise the type becomes unknownValue. Getters for the other
 * kinds therefore return 0 or an empty string, never null.
 */
package com.telmerex.mobile.sdk.convert;

import com.telmerex.mobile.sdk.api.types.PropertyInfo;
import com.telmerex.mobile.sdk.api.types.ValueType;

/**
 * Class providing File property information.
 *
 */
public final class PropertyValue implements PropertyInfo
{
	private Long longValue;
	private String stringValue;
	private String base64Value;
	private ValueType valueType;
	
	public PropertyValue()
	{
		stringValue = "";
		longValue = 0L;
		base64Value = "";
		valueType = ValueType.unknownValue;
	}
	
	public void setLongValue(long val, ValueType type)
	{
		valueType = type;
		stringValue = "";
		longValue = 0L;
		base64Value = "";
		// For example, setLongValue(7, ValueType.stringValue) leaves longValue at 0 and valueType
		// at unknownValue.
		if(type == ValueType.longValue)
		{
		    longValue = val;
		}
		else
			valueType = ValueType.unknownValue;
	}
	
	public void setStringValue(String val, ValueType type)
	{
		valueType = type;
		stringValue = "";
		longValue = 0L;
		base64Value = "";
		if(type == ValueType.stringValue)
		{
			stringValue = val; 
		}
		else if(type == ValueType.base64Value)
		{
			base64Value = val; 
		}
		else
			valueType = ValueType.unknownValue;
	}
	
	@Override
	public Long getLongValue()
	{
		return longValue;
	}

	@Override
	public String getBase64Value()
	{
		return base64Value;
	}

	@Override
	public String getStringValue()
	{
		return stringValue;
	}

}
