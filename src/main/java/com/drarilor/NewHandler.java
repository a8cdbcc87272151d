/*
 * Base SAX handler that gives callers an account and a list of maps; ProductHandler overrides
 * getList to return its own list.
 */
package com.drarilor;

import com.manager.CommonAccount;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.helpers.DefaultHandler;

public class NewHandler extends DefaultHandler {

	/* 返回值 */
	public CommonAccount account;	
	private ArrayList<HashMap<String, Object>> productlist;

	public CommonAccount getAccount() {
		return account;
	}

	public ArrayList<HashMap<String, Object>> getList() {
		return productlist;
	}
}
