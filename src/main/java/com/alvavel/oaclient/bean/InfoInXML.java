package com.alvavel.oaclient.bean;

import java.util.HashMap;
import java.util.Map;

/**
 * Named values of a reply (name -> text), e.g. the counters of the home page.
 */
public class InfoInXML {
	public Map<String, String> value = new HashMap<String, String>();
}
