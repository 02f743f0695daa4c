package com.zoho.instrument.ma;

/**
 * A custom field: a name and the type of the values setData stores under it. Fields are equal
 * when their names are, so a Set holds one field per name.
 */
public class Field
{
	private String name;
	private DataType type;

	public Field(String name, DataType type)
	{
		this.name = name;
		this.type = type;
	}

	public String getName()
	{
		return name;
	}

	public DataType getType()
	{
		return type;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof Field && name.equals(((Field)obj).name);
	}

	@Override
	public int hashCode()
	{
		return name.hashCode();
	}
}
