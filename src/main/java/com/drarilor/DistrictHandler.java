/*
 * Reads area elements from a SAX parse into a list of maps, each holding an Integer id and a
 * String name. A map is created when area opens, filled by characters while preTAG names id or
 * name, then appended and released when area closes. Other elements only set preTAG, and their
 * text is ignored.
 */
package com.drarilor;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DistrictHandler extends DefaultHandler{
	private ArrayList<HashMap<String,Object>> diclist;
	private HashMap<String,Object> map;
	private String preTAG;
	public ArrayList<HashMap<String, Object>> getDicList(){
		return diclist;
	}
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (preTAG != null) {
			String data = new String(ch, start, length);
            if ("id".equals(preTAG)) {
				map.put("id", new Integer(data));
            }else if ("name".equals(preTAG)) {
            	map.put("name", map.get("name") == null ? data : map.get("name") + data);// a name may come in several chunks
            }
			
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if ("area".equals(localName)) {
			map = new HashMap<String, Object>();
        }
		preTAG = localName;
	}

	@Override
	public void startDocument() throws SAXException {
		// A new list for each document, so a reused handler does not mix in results from earlier
		// parses.
		diclist = new ArrayList<HashMap<String,Object>>();
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if ("area".equals(localName)) {
			diclist.add(map);
			map= null;
        }
		preTAG = null;
	}

}
