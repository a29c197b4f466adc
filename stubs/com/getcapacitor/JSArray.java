// Stand-in for the Capacitor runtime's JSArray: a JSON array handed to the web layer.
package com.getcapacitor;

import org.json.JSONArray;

/**
 * Empty here, unlike Capacitor's JSArray, which adds constructors and list helpers.
 */
public class JSArray extends JSONArray {}
