/*
 * Turns a SAX parse into a flat list of maps, one per city, group or area element. Each map is
 * added when its element closes, so the list follows end-tag order. The current element name
 * decides where text goes: id becomes an Integer, name text is joined across chunks, and other
 * text is dropped. startDocument creates a new list, so call getCateList after parsing.
 */
package com.drarilor;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CategoryHandler extends DefaultHandler{
	private ArrayList<HashMap<String,Object>> catelist;
	private HashMap<String,Object> map;
	private String preTAG;
	public ArrayList<HashMap<String, Object>> getCateList(){
		return catelist;
	}
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (preTAG != null) {
			String data = new String(ch, start, length);
            if ("id".equals(preTAG)) {
				// Throws NumberFormatException unless the id text is a whole number.
				map.put("id", new Integer(data));
            }else if ("name".equals(preTAG)) {
            	map.put("name", map.get("name") == null ? data : map.get("name") + data);// a name may come in several chunks
            }
			
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if ("city".equals(localName) || "group".equals(localName)  || "area".equals(localName)) {
			map = new HashMap<String, Object>();
        }
		preTAG = localName;
	}

	@Override
	public void startDocument() throws SAXException {
		catelist = new ArrayList<HashMap<String,Object>>();
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if ("city".equals(localName) || "group".equals(localName) || "area".equals(localName)) {
			catelist.add(map);
			map= null;
        }
		preTAG = null;
	}

}
