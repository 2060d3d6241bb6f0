/*
 * Contract for anything that yields a Route from one parse call; MappingUtil uses it through
 * GoogleParser.
 */
package com.brasanex.geoloc;

public interface Parser {
	public Route parse();
}
