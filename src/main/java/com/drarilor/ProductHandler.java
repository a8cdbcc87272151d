/*
 * Parses a product XML response into one string map per list element, keyed by tag name, over a
 * fixed set of product tags. startDocument creates the result list, startElement opens a map and
 * records the tag, characters stores or appends that tag's text, and endElement adds the map.
 * Summary text goes through StringFilter before it is stored.
 */
package com.drarilor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ProductHandler extends NewHandler {
	/* 返回值 */
	private ArrayList<HashMap<String, Object>> productlist;
	private HashMap<String, Object> map;

	private String preTAG;


	/**
	 * Null until the first document starts.
	 */
	@Override
	public ArrayList<HashMap<String, Object>> getList() {
		return productlist;
	}
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (preTAG != null) {
			String data = new String(ch, start, length);
			// one text may come in several chunks (at entities, for one): join them
			if (map != null && map.get(preTAG) != null && !"tips".equals(preTAG) && !"highlights".equals(preTAG))
				data = map.get(preTAG) + data;

			// Tips and highlights are left out of the join above because their own branches below
			// append the chunks; joining in both places would repeat the earlier text, e.g. "ab"
			// plus "c" would become "ababc".
			if ("id".equals(preTAG)) {
				map.put("id", data);
			} else if ("summary".equals(preTAG)) {
				// 去掉括号
				data = StringFilter(data);
				// For example, "（限时）【特价】！" is stored as "限时[特价]!".
				map.put("summary", data);
			} else if ("image".equals(preTAG)) {
				map.put("image", data);
			} else if ("team_price".equals(preTAG)) {
				map.put("team_price", data);
			} else if ("discount".equals(preTAG)) {
				map.put("discount", data);
			} else if ("subject".equals(preTAG)) {
				map.put("subject", data);
			} else if ("now_number".equals(preTAG)) {
				map.put("now_number", data);
			} else if ("close_time".equals(preTAG)) {
				map.put("close_time", data);
			} else if ("phone".equals(preTAG)) {
				map.put("phone", data);
			} else if ("address".equals(preTAG)) {
				map.put("address", data);
			} else if ("longlat".equals(preTAG)) {
				map.put("longlat", data);
			} else if ("tips".equals(preTAG)) {
				if (map.get("tips") != null) {
					data = map.get("tips").toString() + data;
					map.put("tips", data);
				} else {
					map.put("tips", data);
				}
			} else if ("highlights".equals(preTAG)) {
				if (map.get("highlights") != null) {
					// 连续截取数据
					data = map.get("highlights").toString() + data;
					map.put("highlights", data);
				} else {
					map.put("highlights", data);
				}
			} else if ("max_number".equals(preTAG)) {
				map.put("max_number", data);
			} else if ("market_price".equals(preTAG)) {
				map.put("market_price", data);
			} else if ("shopname".equals(preTAG)) {
				map.put("shopname", data);
			} else if ("url".equals(preTAG)) {
				map.put("url", data);
			} else if ("pgroup_id".equals(preTAG)) {
				map.put("pgroup_id", data);
			} else if ("thumbnail".equals(preTAG)) {
				map.put("thumbnail", data);
			} else if ("status".equals(preTAG)){
				map.put("status", data);
			} else if ("promotion".equals(preTAG)){
				map.put("promotion", data);
			}
		}
	}
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		if ("list".equals(localName)) {
			map = new HashMap<String, Object>();
		}

		// This is also set for list itself, whose text matches no key and is skipped.
		preTAG = localName;
	}
	@Override
	public void startDocument() throws SAXException {
		productlist = new ArrayList<HashMap<String, Object>>();
	}
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if ("list".equals(localName)) {
			// The map is added even when no known tag was inside, so the list can hold empty maps.
			productlist.add(map);
			map = null;
		}
		// Cleared so that whitespace after an end tag is not appended to the last tag's value.
		preTAG = null;
	}
	//全角转半角
	public static String ToDBC(String input) {
		// Ideographic space 12288 becomes an ordinary space, and the full-width forms 65281 to
		// 65374 are shifted down by 65248 onto 33 to 126, e.g. full-width A, 65313, becomes 65;
		// all other characters are kept.
		char[] c = input.toCharArray();
		for (int i = 0; i < c.length; i++) {
			if (c[i] == 12288) {
				c[i] = (char) 32;
				continue;
			}
			if (c[i] > 65280 && c[i] < 65375)
				c[i] = (char) (c[i] - 65248);
		}
		return new String(c);
	}
	
	//消除中文全角中括号
	public static String StringFilter(String str) throws   
    PatternSyntaxException {   
		//先把全角中括号转换成半角中括号
		str = str.replaceAll("【", "[").replaceAll("】", "]")
				.replaceAll("！","!").replaceAll("，", ",");	
		// After the replacements above, the brackets 『』 and parentheses （） are deleted rather than
		// converted, and the result is trimmed; the pattern is compiled again on every call.
		String regEx="[『』（）]";
		Pattern p = Pattern.compile(regEx);
		Matcher  m = p.matcher(str);
	    return  m.replaceAll("").trim();
		
	}   
	
}
