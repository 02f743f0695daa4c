/*
 * Declares an empty public class in the instrument package, with no fields or methods.
 */
package com.zoho.instrument;

public class MsgPackLegacyCompact {


}
