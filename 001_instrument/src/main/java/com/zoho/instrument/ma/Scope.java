package com.zoho.instrument.ma;

/**
 * Whose fields and events these are: the service's own (SERVICE) or one enterprise group's
 * (ENTERPRISE). The ordinal travels in the "scope" header, so the order here is the wire format.
 */
public enum Scope
{
	SERVICE, ENTERPRISE
}
