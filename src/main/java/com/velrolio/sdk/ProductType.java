/*
 * Enumerates product kinds, each with a fixed integer code; fromInt turns a code back into its
 * kind.
 */
package com.velrolio.sdk;

import java.util.HashMap;
import java.util.Map;

public enum ProductType
{
	UNDEFINED(0),
	TRIAL(1),
	BASIC(2),
	SINGLE(4),
	MULTIPLE(5),
	OFFICE(6);
	
	private final int value;
	private ProductType(int value)
	{
		this.value = value;
	}
	
	private static final Map<Integer,ProductType> intToTypeMap = new HashMap<Integer,ProductType>();
	static
	{
		for (ProductType type : ProductType.values())
		{
			intToTypeMap.put(type.value, type);
		}
	}
	/**
	 * The lookup finds nothing for null or for an unused code such as 3, so it returns UNDEFINED.
	 */
	public static ProductType fromInt(Integer i)
	{
		ProductType type = intToTypeMap.get(i);
		if (type == null)
			return ProductType.UNDEFINED;
		return type;
	}
	public int toInt()
	{
		return this.value;
	}
}
