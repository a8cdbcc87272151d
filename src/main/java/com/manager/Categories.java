/*
 * Holds one shared category list for the app: setCate() fetches it through Method.getCate with
 * zone set to group, the overload stores a list the caller already has, and getCate returns
 * whichever list was stored last.
 */
package com.manager;

import com.drarilor.Method;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Categories {
	private static Categories instance	= new Categories();

	private static ArrayList<HashMap<String, Object>>category = null;

	private Categories(){

	}

	public static Categories getInstance(){
		return instance;
	}
	public void setCate() {
		Map<String, String>params_cate = new HashMap<String, String>();
		params_cate.put("zone", "group");
	
		Method method = Method.getInstance();
		category = method.getCate(params_cate);

	}

	public void setCate(ArrayList<HashMap<String, Object>>cate) {
		category=cate;
	}

	public ArrayList<HashMap<String, Object>> getCate() {

		return this.category;
	}
}
