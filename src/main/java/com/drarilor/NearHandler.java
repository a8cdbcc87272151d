/*
 * Turns an XML response into a list of string maps, one map for each list element, as a SAX
 * handler. startDocument creates a fresh result list, startElement opens a map at each list
 * element and records the current tag, characters stores that tag's text under the same key, and
 * endElement appends the finished map. The command given to the constructor decides which tag
 * names are kept.
 */
package com.drarilor;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class NearHandler extends NewHandler {
	
	/**
	 * Fixed in the constructor: 0 keeps the first tag set (id, title, distance and the rest), and
	 * any other value keeps the second set (taste, address, tel and the rest); tags outside the
	 * chosen set are dropped.
	 */
	private int cmd;
	
	/* 返回值 */
	private ArrayList<HashMap<String, Object>> nearlist;
	/**
	 * Map for the list element being read; it is created at that element's start tag and set back
	 * to null once it is added to nearlist.
	 */
	private HashMap<String, Object> map;

	/**
	 * Name of the element whose text is being read; it is cleared at every end tag, so whitespace
	 * between elements is not stored.
	 */
	private String preTAG;

	/**
	 * Null until a parse starts; each new document replaces it with a fresh list.
	 */
	public ArrayList<HashMap<String, Object>> getNearList() {
		return nearlist;
	}
	
	public NearHandler(int command){
		cmd = command;
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (preTAG != null) {
			// The stored value is put in front of the new text, so a kept tag that occurs twice
			// inside one list element ends up with both texts joined, e.g. "a" then "b" gives
			// "ab".
			String data = new String(ch, start, length);
			// one text may come in several chunks (at entities, for one): join them
			if (map != null && map.get(preTAG) != null)
				data = map.get(preTAG) + data;
			// With cmd 0, <distance>120</distance> inside a list element stores "120" under
			// "distance"; with any other cmd the same tag is ignored.
			if(cmd == 0){
				if ("id".equals(preTAG)) {
					map.put("id", data);
				} else if ("title".equals(preTAG)) {
					map.put("title", data);
				} else if ("image".equals(preTAG)) {
					map.put("image", data);
				} else if ("level".equals(preTAG)) {
					map.put("level", data);
				} else if ("category".equals(preTAG)) {
					map.put("category", data);
				} else if ("avgprice".equals(preTAG)) {
					map.put("avgprice", data);
				} else if ("distance".equals(preTAG)) {
					map.put("distance", data);
				} else if ("star".equals(preTAG)) {
					map.put("star", data);
				} else if ("tuan".equals(preTAG)) {
					map.put("tuan", data);
				} else if ("quan".equals(preTAG)) {
					map.put("quan", data);
				}else if ("tname".equals(preTAG)) {
					map.put("tname", data);
				} else if ("qname".equals(preTAG)) {
					map.put("qname", data);
				}else if ("status".equals(preTAG)){
					map.put("status", data);
				}
			}else{
				if ("taste".equals(preTAG)) {
					map.put("taste", data);
				} else if("address".equals(preTAG)){
					map.put("address", data);
				}else if("service".equals(preTAG)){
					map.put("service", data);
				}else if("environment".equals(preTAG)){
					map.put("environment", data);
				}else if("tel".equals(preTAG)){
					map.put("tel", data);
				}else if("description".equals(preTAG)){
					map.put("description", data);
				}else if("content".equals(preTAG)){
					map.put("content", data);
				}else if("username".equals(preTAG)){
					map.put("username", data);
				}else if("posttime".equals(preTAG)){
					map.put("posttime", data);
				}else if("finer".equals(preTAG)){
					map.put("finer", data);
				}else if("hours".equals(preTAG)){
					map.put("hours", data);
				}else if("route".equals(preTAG)){
					map.put("route", data);
				}else if("parking".equals(preTAG)){
					map.put("parking", data);
				}else if("pgroup_id".equals(preTAG)){
					map.put("pgroup_id", data);
				}
			}
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if ("list".equals(localName)) {
			map = new HashMap<String, Object>();
		}
		// This is set for every element, list included; "list" matches no kept key, so text
		// directly inside it is skipped.
		preTAG = localName;
	}
	
	@Override
	public void startDocument() throws SAXException {
		nearlist = new ArrayList<HashMap<String, Object>>();
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if ("list".equals(localName)) {
			// The map is added even if no kept tag was seen, which gives an empty map for that
			// entry.
			nearlist.add(map);
			map = null;
		}
		preTAG = null;
	}
}
