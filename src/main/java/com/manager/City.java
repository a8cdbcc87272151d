/*
 * Keeps the current city and its district list as static state behind one shared instance. setCity
 * matches a location name against the city list, updates the name and id, then loads that city's
 * districts, and setDistrictIndex later picks one district by name. Districts come first from the
 * local districttable. When the table has none, they are fetched from the server and written back
 * to the table on a background thread. setCityList must supply the city list before setCity can
 * match anything.
 */
package com.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.drarilor.Method;
import com.tornevex.app.BaseApp;
import com.tornevex.db.DBHelper;
import com.tornevex.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class City {

	private static City instance=new City();
	private final static String DEFAULT_NAME = "北京市";
	private final static int DEFAULT_ID = 16;
	private static String name=DEFAULT_NAME;
	private static int id=DEFAULT_ID;
	/**
	 * Position in districts chosen by setDistrictIndex; it stays 0 until a name matches.
	 */
	private static int showDistrict_index=0;
	static final String TAG="City";
	private static ArrayList<HashMap<String,Object>>citys=null;
	private static ArrayList<HashMap<String,Object>>districts=null;
	
	private City(){

	}

	public static City getInstance(){
		return instance;
	}

	public int getShowDistrict_index(){
		return showDistrict_index;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {

		this.name = name;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}

	public void setCityList(ArrayList<HashMap<String,Object>>cityList){
		if(cityList!=null)citys=cityList;
	}

	/**
	 * Starts from the first city, so an unmatched name still switches to it. Every entry whose
	 * name is a prefix of names replaces the choice and sets the nearby city id, so the last match
	 * in list order wins. With a null or empty list, city stays an empty map and name and id are
	 * left as they were.
	 */
	public synchronized void setCity(String names,Context context){
		HashMap<String,Object> city=new HashMap<String,Object>();

		if(citys!=null&&citys.size()!=0){
			Iterator<HashMap<String,Object>>iter = citys.iterator();
			city = citys.get(0);
			while(iter.hasNext()){
				HashMap<String,Object> tempCity = iter.next();
				if(names.startsWith(tempCity.get("name").toString())){
					city = tempCity;
					BaseApp.setUsed_nearby_cityid(tempCity.get("id").toString());
				}
			}
		}

		//缺少字段时保留当前值
		this.name = city.get("name")==null?name:(String)city.get("name");
		// A non-null id must be an Integer, or the cast throws.
		this.id	 = city.get("id")==null?id:(Integer)city.get("id");
		//加载该城市的商圈
		setDistrict(context);
		return;
	}

	/**
	 * Only the first district whose name is a prefix of name is chosen, and it also sets
	 * BaseApp.area_id. An empty name resets the index to 0 without touching area_id, and a null
	 * district list changes nothing.
	 */
	public synchronized void setDistrictIndex(String name){
		if(districts!=null){
			if(!name.equals("")){
			Iterator<HashMap<String,Object>> iter = districts.iterator();
			while(iter.hasNext()){
				HashMap<String,Object>dist=iter.next();
				if(name.startsWith(dist.get("name").toString())){
					showDistrict_index = districts.indexOf(dist);
					BaseApp.area_id=dist.get("id").toString();
					return;
				}
			}
			//没有匹配的商圈时不做改动
			}else{
				//默认选择第一项
				showDistrict_index = 0;
			}
		}
	}

	public ArrayList<HashMap<String,Object>> getCityList(){
		return citys;
	}

	public ArrayList<HashMap<String,Object>> getDistrict(){		//周边商圈别名

		return districts;
	}

	/**
	 * Fetches districts for the current id from the server and replaces the list, so it must run
	 * after id is set, as setCity does.
	 */
	public void setDistrict(){	
		Map<String, String>params_district = new HashMap<String, String>();
		params_district.put("zone", "city");
		params_district.put("city_id", String.valueOf(id));

		Method method = Method.getInstance();
		districts = method.getCate(params_district);
	}

	public void setDistrict(Context context) {

		//这里主要针对districtlist进行重新的赋值
		//优先从数据库中找
		//要求，会同时将该city下的district存入相应的关系表中

		DBHelper dbh=new DBHelper(context);
		SQLiteDatabase db=dbh.getWritableDatabase();
		if(dbh.existTable("districttable")){
			//先查看该表是否存在
			//如果存在，取出相关请求下的所有结果

			try {
				Cursor c=db.query("districttable", new String[] {"DistrictId","DistrictName"}," CityId = "+ id
						,null, null, null, null);
				int numRows=c.getCount();
				if(c.moveToFirst()){
					//如果找到了，直接将其返回即可
					int i=0;
					ArrayList<HashMap<String,Object>> dis=new ArrayList<HashMap<String,Object>>();
					HashMap<String,Object>distemp=null;
					String aid="",name="";
					// i++ < numRows runs the body exactly numRows times, and the cursor advances
					// once per row after that row is read.
					while(i++<numRows){
						distemp=new HashMap<String, Object>();
						// Each row becomes a map of string id and name, so district ids read back
						// from the table are Strings.
						aid=c.getString(c.getColumnIndex("DistrictId"));
						name=c.getString(c.getColumnIndex("DistrictName"));
						distemp.put("id", aid);
						distemp.put("name",name);
						c.moveToNext();
						dis.add(distemp);
					}
					districts=dis;
					c.close();
					// On this path the database is closed here; on the fetch paths the insert
					// thread closes it when done.
					db.close();
				}else{
					//如果找不到，需要从服务器取得之后再返回，同时在数据库中插入该记录
					c.close();
					setDistrict();
					// The thread keeps the list fetched now, whatever a later switch fetches.
					new ThreadInsertTb(db,id).start();
				}
			} catch (SQLException e) {
				Log.i("err", "search failed");
			}
		}else{
			//如果数据库中不存在该表，需要新建该表，同时从服务器获得districts，最后写入数据库

			String sql="create table if not exists districttable("
				+"DistrictId text "
				+",CityId int"
				+",DistrictName text "
				+");";
            try {
				// A failed creation is only logged, and the fetch and insert below still run.
				db.execSQL(sql);
				//districttable:城市中：CityId , DistrictId商圈：DistrictName商圈名称
            } catch (SQLException e) {
				Log.i("err", "create table failed");
            }

            //从服务器获取并且存入
            setDistrict();
            new ThreadInsertTb(db,id).start();
		}
	}

	/**
	 * A failed insert is logged and the rest continue; db is closed at the end.
	 */
	class ThreadInsertTb extends Thread{
		SQLiteDatabase db =null;
		int cityid;
		ArrayList<HashMap<String,Object>> districts = City.districts;

		public ThreadInsertTb(SQLiteDatabase sqlDb,int cityId) {
			db = sqlDb;
			cityid = cityId;
		}
		@Override
		public void run(){
			if(districts!=null){

				int length=districts.size();
				HashMap<String,Object>distemp=null;
				String sql="";
				for(int i=0;i<length;i++){
					distemp = districts.get(i);
					sql="insert into districttable (CityId , DistrictId , DistrictName) values (?,?,?)";
          try {
				// Values are bound as arguments, one row per district, tagged with the city id
				// passed in rather than the static id at run time.
				db.execSQL(sql, new Object[] {this.cityid, distemp.get("id"), distemp.get("name")});
          } catch (SQLException e) {
				Log.i("err", "insert failed");
          }
				}
			}
            db.close();
			return;
		}
	}
}
