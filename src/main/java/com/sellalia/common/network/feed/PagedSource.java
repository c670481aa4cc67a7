/*
 * Contract for a source that hands out one page of items at a time and reports its page number and
 * limit; a fetch may fail with XML parser or I/O exceptions.
 */
package com.sellalia.common.network.feed;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public interface PagedSource<T>
{
	int getPageNumber();

	int getPageLimit();

	ArrayList<T> fetchItems() throws ParserConfigurationException, SAXException, IOException;
}
