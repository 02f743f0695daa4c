package com.zoho.instrument.ma;

/**
 * Value types of fields and event properties, one per setData overload: NUMBER long, DECIMAL
 * double, STRING, BOOLEAN, DATETIME Date.
 */
public enum DataType
{
	STRING, NUMBER, DECIMAL, BOOLEAN, DATETIME
}
