package com.zoho.instrument;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zoho.instrument.ma.MICSConf;

import org.junit.jupiter.api.Test;

class MICSConfTest {

	/** The in-product script URL and the settings handed to the page; a setting never set is left out. */
	@Test
	void scriptUrlAndPageSettingsComeFromTheSetValues() {
		MICSConf.setServiceID("42");
		MICSConf.setJSStaticDomain("static.test");
		MICSConf.setInproductStaticVersion("v3");
		MICSConf.setInproductDomain(null);
		assertEquals("https://static.test/mics_inproduct/v3/mics.js", MICSConf.getURL("mics.js"));
		assertEquals("{\"serviceid\":\"42\"}", MICSConf.getConfigurations().toString());
	}
}
