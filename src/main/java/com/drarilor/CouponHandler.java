/*
 * Parses a SAX stream of list elements into one HashMap per element, keyed by child element name
 * and holding each child's text as a String, and returns them in document order through getList.
 * startElement opens a map at list and records the current element name. characters stores or
 * joins text for a fixed set of names, and endElement appends the map at the list end tag and
 * clears the name, so text between elements is ignored.
 */
package com.drarilor;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class CouponHandler extends NewHandler{
	private ArrayList<HashMap<String,Object>> productlist;
	private HashMap<String,Object> map;
	private String preTAG;
	public ArrayList<HashMap<String, Object>> getList(){
		return productlist;
	}
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (preTAG != null) {
			String data = new String(ch, start, length);
			// one text may come in several chunks (at entities, for one): join them
			if (map != null && map.get(preTAG) != null && !"content".equals(preTAG) && !"lthr".equals(preTAG))
				data = map.get(preTAG) + data;
			if ("id".equals(preTAG)) {
				map.put("id", data);
            }else if ("title".equals(preTAG)) {
            	// Runs on the already joined text, so a pair split across chunks still converts:
            	// "a『b" then "』" gives "a[b" and then "a[b]".
            	data = data.replaceAll("『"	, "[");
            	data = data.replaceAll("』"	, "]");
				map.put("title", data);
            }else if ("summary".equals(preTAG)) {
            	map.put("summary", data);
            }else if ("url".equals(preTAG)) {
            	map.put("url", data);
            }else if ("image".equals(preTAG)) {
            	map.put("image", data);
            }else if ("lthr".equals(preTAG)) {
            	map.put("lthr", data);
            }else if ("now_number".equals(preTAG)) {
            	map.put("now_number", data);
            }else if ("subject".equals(preTAG)) {
            	map.put("subject", data);
            }else if ("grace_period".equals(preTAG)) {
            	map.put("grace_period", data);
            }else if ("c_hours".equals(preTAG)) {
            	map.put("c_hours", data);
            }else if ("content".equals(preTAG)) {
            	// content is kept out of the join above, so this branch does its joining: "Open "
            	// then "daily" gives "Open daily".
            	if (map.get("content") != null) {
            		map.put("content", (map.get("content") + data));
            	}else{
            		map.put("content", data);
            	}
            }else if ("phone".equals(preTAG)) {
            	map.put("phone", data);
            }else if ("address".equals(preTAG)) {
            	map.put("address", data);
            }else if ("longlat".equals(preTAG)) {
            	map.put("longlat", data);
            }else if ("shopname".equals(preTAG)) {
            	map.put("shopname", data);
            }else if ("zone".equals(preTAG)) {
            	map.put("zone", data);
            }else if ("pgroup_id".equals(preTAG)) {
            	map.put("pgroup_id", data);
            }else if ("thumbnail".equals(preTAG)) {
            	map.put("thumbnail", data);
            }else if ("promotion".equals(preTAG)) {
            	map.put("promotion", data);
            }else if ("image1".equals(preTAG)) {
            	map.put("image1", data);
            }
		}
		
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if ("list".equals(localName)) {
			map = new HashMap<String, Object>();
        }
		preTAG = localName;
		
	}

	@Override
	public void startDocument() throws SAXException {
		// A fresh list for each document; entries are appended only at list end tags.
		productlist = new ArrayList<HashMap<String,Object>>();
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if ("list".equals(localName)) {
			productlist.add(map);
			map= null;
        }
		preTAG = null;
	}

}
