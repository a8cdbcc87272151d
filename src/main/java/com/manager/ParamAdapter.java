/*
 * Builds the request parameters for a paged list query, combining its own page, page size, group
 * id and area id with the current city and user ids.
 */
package com.manager;

import java.util.HashMap;

public class ParamAdapter {
	private String page="1";
	private String pageSize = "1";
	private String gid=null;
	private String aid=null;
	public ParamAdapter(String page,String pageSize,String pgid,String aid) {

		this.page = page;
		this.pageSize	= pageSize;
		this.gid	= pgid;
		this.aid	= aid;
	}
	public HashMap<String,String> getListParam(){
		HashMap<String,String>params=new HashMap<String,String>();

		// City and user ids are read at call time, so the same adapter picks up a later city
		// switch or login.
		params.put("city_id", String.valueOf(City.getInstance().getId()));
		params.put("pgroup_id", gid);
		params.put("area_id", aid);
		params.put("page",page);
		params.put("user_id", CommonAccount.getInstance().getId());
		params.put("pagesize", pageSize);
		
		return params;
	}
	public static final String GROUPBUY="normal";
	public static final String DISCOUNT="putong";
	
	public static final String OFFER="youhui";
	public static final String LIMIT="limit_goods";
	public static final String SECOND="seconds";
	public static final String BOOK="yuding";
	public static final String GOOD="goods";
}
