/*
 * Sends form-style POST requests to remote endpoints and turns the responses into accounts, lists
 * of maps or JSON objects, and keeps saved logins in a local file. Most calls build a fresh
 * HttpComm, which is assignable to Communicate, and post a map of fields. XML replies go through a
 * namespace-aware SAX parser into a handler subclass, and the handler's collected result is read
 * once parsing ends. JSON replies are copied field by field into HashMaps. Several requests read
 * the current user id from CommonAccount or the city id from City, so those must be set before
 * calling. The account file is written by addAcccounts, read by getAccounts and removed by
 * delAccounts.
 */
package com.drarilor;

import android.os.Environment;
import android.util.Log;

import com.tornevex.BASE64;
import com.tornevex.app.BaseApp;
import com.manager.City;
import com.manager.CommonAccount;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Eager singleton whose only fields are constants and the shared instance, so calls share no
 * request state; each method builds its own connection helper and parser.
 */
public class Method {
	public static final String GROUP="group";
	public static final String CITY="city";
	static final String TAG="Method";
	/**
	 * Directory and file name join into PATH, the one file that holds saved names and their
	 * Base64-encoded passwords as a single JSON object.
	 */
	private static final String DIR="/data/data/com.tornevex/";
	private static final String FILENAME="account.xml";
	private static final String PATH=DIR+FILENAME;
	
	private static Method instance=new Method();
	private Method(){;}
	public static Method getInstance(){
		return instance;
	}
	
	

	/**
	 * Adds "from"="android" to the caller's own map before posting to location, so the caller sees
	 * that entry afterwards. Returns null only when the post itself returned null; otherwise it
	 * returns whatever AccountHandler built.
	 */
	public CommonAccount login(String location, Map<String,String> map) {
		CommonAccount account=null;
		Communicate communicate=new HttpComm();
		map.put("from", "android");
		String result=communicate.httpPost(location, map);
		if (result!=null) {
			SAXParserFactory saxf=SAXParserFactory.newInstance();
			saxf.setNamespaceAware(true);
			NewHandler handler=new AccountHandler();
			SAXParser saxp;
			try {
				saxp=saxf.newSAXParser();
				try {
					saxp.parse(new InputSource(new StringReader(result)),handler);
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}
			// Read even after a parse exception, so the account may reflect only the elements
			// handled before the error.
			account=handler.getAccount();
		}else {
			Log.d(TAG,"the return login info is null! check the httpPost");
		}
		return account;
	}

	/**
	 * Returns true only when a regular file existed at PATH and delete succeeded; a missing file
	 * or a directory gives false without touching anything.
	 */
	public boolean delAccounts() {
		boolean flage=false;
		File file=new File(PATH);
		if (file != null&&file.exists()&&!file.isDirectory()) {
			flage= file.delete();
		}
		return flage;
	}

	/**
	 * Returns "2" when picPath does not exist, the server's reply text after a full upload, and
	 * null when any step of the request throws. The map's entries go out as plain form fields,
	 * then the picture under field name "Picture" with fileName as its file name.
	 */
	public String upLoadPic(String fileName, Map<String, String> map, String picPath, String url) {
		File mFile=new File(picPath);
		if (!mFile.exists()) {
			return "2";
		}
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(mFile);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		String formnames = "Picture";
		String contentType = "application/octet-stream";
		// Local holder for one multipart file part: its stream, file name, form field name and
		// content type.
		class FormFile {
			private String contentType = "application/octet-stream";
			private InputStream inStream;
			private String fileName;
			private String Formname;

			public FormFile(InputStream inStream, String fileName,
					String formnames, String contentType) {
				super();
				this.inStream = inStream;
				this.fileName = fileName;
				this.Formname = formnames;
				this.contentType = contentType;
			}

			public InputStream getInStream() {
				return inStream;
			}

			public String getFileName() {
				return fileName;
			}

			public String getFormname() {
				return Formname;
			}

			public String getContentType() {
				return contentType;
			}

		}
		FormFile mFormFile = new FormFile(fis, fileName, formnames, contentType);
		// A one-element array lets the part-writing loop below handle any number of files with the
		// same code.
		FormFile[] files = new FormFile[1];
		files[0] = mFormFile;
		try {
			String BOUNDARY = "---------7d4a6d158c9";
			String MULTIPART_FORM_DATA = "multipart/form-data";
			// Closing delimiter "--" + boundary + "--" marks the end of the multipart body and
			// must come after the last part.
			byte[] end_data = ("--" + BOUNDARY + "--\r\n").getBytes();

			URL uri = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) uri.openConnection();
			// Limits only how long connecting may take; no read timeout is set, so waiting for the
			// reply is not bounded here.
			conn.setConnectTimeout(6000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "UTF-8");
			// The boundary named in this header must be the same string used in every delimiter
			// line written below, or the server cannot split the parts.
			conn.setRequestProperty("Content-Type", MULTIPART_FORM_DATA
					+ "; boundary=" + BOUNDARY);
			// plain form fields first, then the file parts
			StringBuilder sb = new StringBuilder();
			if (map != null) {
				for (Map.Entry<String, String> entry : map.entrySet()) {
					sb.append("--");
					sb.append(BOUNDARY);
					sb.append("\r\n");
					sb.append("Content-Disposition: form-data; name=\""
							+ entry.getKey() + "\"\r\n\r\n");
					sb.append(entry.getValue());
					sb.append("\r\n");
				}
			}
			System.out.println(sb);
			DataOutputStream outStream = new DataOutputStream(conn
					.getOutputStream());
			// Form fields are turned into bytes with the platform's default charset.
			outStream.write(sb.toString().getBytes());
			for (FormFile file : files) {
				StringBuilder split = new StringBuilder();
				split.append("--");
				split.append(BOUNDARY);
				split.append("\r\n");
				split.append("Content-Disposition: form-data;"
						+ "name=\""
						+ file.getFormname()
						+ "\";"
						+ "filename=\""
						+ file.getFileName()
						+ "\"\r\n");
				split.append("Content-Type: " + file.getContentType() + "\r\n\r\n");
				outStream.write(split.toString().getBytes());
				InputStream is = file.getInStream();
				// Copies the picture in 1024-byte chunks until read returns -1; the stream is then
				// closed and a CRLF ends the part before the next delimiter.
				byte[] buffer = new byte[1024];
				int len = 0;
				while ((len = is.read(buffer)) != -1) {
					outStream.write(buffer, 0, len);
				}
				is.close();
				outStream.write("\r\n".getBytes());
			}
			outStream.write(end_data);
			outStream.flush();
			StringBuilder temp = new StringBuilder();
			InputStream mInputStream = conn.getInputStream();
			int ch;
			// Each byte 0–255 becomes a char with the same code; for example the two UTF-8 bytes
			// C3 A9 arrive as two chars, which the conversion below turns back into bytes C3 A9
			// and decodes as é.
			while ( (ch = mInputStream.read()) != -1) {
				temp.append((char) ch);
			}
			outStream.close();
			mInputStream.close();
			conn.disconnect();
			// bytes were read one by one as Latin-1 chars; reinterpret them as UTF-8
			String resultString =new String(temp.toString().getBytes("ISO-8859-1"),"UTF-8");
			Log.e("信息", resultString);
			return resultString;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closes the picture stream again; any exception here, including when fis was never
			// opened, is swallowed so the method still returns its value.
			try {
				fis.close();
			} catch (Exception e) {
			}
		}
		return null;
	}

	/**
	 * Returns an empty map when the file is missing or empty, a name-to-password map when it
	 * parses, and null when reading or parsing fails.
	 */
	public Map<String, String> getAccounts() {
		Map<String, String> users=new HashMap<String, String>();
		File account =new File(PATH);
		if (account.exists()) {
			Log.v(TAG, "the application data file is exit,read it");
			if (account.length()>0){
				try {
					FileReader reader=new FileReader(account);
					// Buffer holds one char per byte of the file, which is enough because decoding
					// never yields more chars than bytes; a single read fills it.
					char[] buf=new char[(int) account.length()];
					reader.read(buf);
					reader.close();
					JSONObject json=new JSONObject(new String(buf));
					if(json.length()!=0){
						for (Iterator<?> it=json.keys(); it.hasNext();) {
							String name=(String) it.next();
							// Each stored value is Base64 text; the decoded bytes become a String
							// with the default charset, undoing the encoding done in addAcccounts.
							String pass=new String(BASE64.decode(json.getString(name)));
							users.put(name, pass);
						}
					}
				} catch (Exception e) {
					Log.v(TAG, "read application data from file failed");
					e.printStackTrace();
					users=null;
				}
			}
		}
		return users;
	}

	/**
	 * Replaces the whole file with the entries of parms, so any saved name not in parms is gone
	 * afterwards. DIR is created only when external storage reports mounted; otherwise the write
	 * relies on DIR already existing.
	 */
	public void addAcccounts(HashMap<String, String> parms) {
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			File sdPath=new File(DIR);
			if(!sdPath.exists())
				sdPath.mkdirs();
		}
		File account =new File(PATH);
		try {
			JSONObject json=new JSONObject();
			// The key array is rebuilt on each pass and index i picks the i-th key in the map's
			// iteration order, so each key is visited once provided parms is not changed during
			// the loop.
			for (int i = 0; i < parms.size(); i++) {
				String key=(String)(parms.keySet().toArray())[i];
				String value=parms.get(key);
				value=BASE64.encode(value.getBytes());
				json.put(key, value);
			}
			// Any failure while encoding or writing is only logged, so the caller cannot tell
			// whether the file was updated.
			FileWriter writer=new FileWriter(account);
			writer.write(json.toString());
			writer.flush();
			writer.close();
		} catch (Exception e) {
			Log.v(TAG, "read application data from file failed");
			e.printStackTrace();
		}
	}

	/**
	 * Puts the current user id into the caller's map before posting; returns null when the post
	 * returned null, otherwise the list NearHandler collected.
	 */
	public ArrayList<HashMap<String, Object>> getNearList(HashMap<String, String> parms) {
		parms.put("user_id", CommonAccount.getInstance().getId());
		ArrayList<HashMap<String, Object>> list=null;
		Communicate communicate=new HttpComm();
		String result=communicate.httpPost("http://www2.service.example/wap/include/NearPartnerList.php", parms);
		if (result!=null) {
			SAXParserFactory saxf=SAXParserFactory.newInstance();
			saxf.setNamespaceAware(true);
			NewHandler handler=new NearHandler(0);
			SAXParser saxp;
			try {
				saxp=saxf.newSAXParser();
				try {
					saxp.parse(new InputSource(new StringReader(result)),handler);
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}
			// The cast is needed because the handler was declared as NewHandler, which does not
			// expose getNearList.
			list=((NearHandler) handler).getNearList();
		}else {
			Log.v(TAG, "the return cate is null!check the httpPost");
		}
		return list;
	}

	/**
	 * Same parsing as getNearList but on the search endpoint, and without adding the user id.
	 */
	public ArrayList<HashMap<String, Object>> search(
			HashMap<String, String> map) {
		return getCustomer(map,"http://www2.service.example/wap/include/Search.php");
		
	}
	/**
	 * Shared by search and myAddCustomer: posts the map to location and parses with
	 * NearHandler(0), returning null only when the post returned null.
	 */
	private ArrayList<HashMap<String, Object>> getCustomer(
			HashMap<String, String> map, String location) {
		ArrayList<HashMap<String, Object>> list=null;
		Communicate communicate=new HttpComm();
		String result=communicate.httpPost(location, map);
		if (result!=null) {
			SAXParserFactory saxf=SAXParserFactory.newInstance();
			saxf.setNamespaceAware(true);
			NearHandler handler=new NearHandler(0);
			SAXParser saxp;
			try {
				saxp=saxf.newSAXParser();
				try {
					saxp.parse(new InputSource(new StringReader(result)),handler);
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}
			list=handler.getNearList();
		}else {
			Log.v(TAG, "the return cate is null!check the httpPost");
		}
		return list;
		
	}

	public ArrayList<HashMap<String, Object>> myAddCustomer(
			HashMap<String, String> map) {
		return getCustomer(map,"http://www2.service.example/wap/include/Mypartner.php");
	}

	/**
	 * Returns "" when no JSON object came back or it has no "msg" field, otherwise that field's
	 * text.
	 */
	public String getCouponMes(String tid,String telNumber) {
		String result="";
		HashMap<String, String> map=new HashMap<String, String>();
		map.put("action", "sms");
		map.put("user_id", CommonAccount.getInstance().getId());
		map.put("mobile",telNumber );
		map.put("team_id", tid);
		JSONObject object=new HttpComm().httpPosttoJson("http://www2.service.example/wap/include/Couponfree.php", map);
		if (object==null) {
			return result;
		}
		try {
			result=object.getString("msg");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Looks up a single partner by id with NearHandler(1); returns the first parsed entry, or null
	 * when nothing came back or the list is empty.
	 */
	public HashMap<String, Object> getNearAll(String parterId) {
		ArrayList<HashMap<String, Object>> list=null;
		HashMap<String, String> map=new HashMap<String, String>();
		map.put("partner_id", parterId);
		Communicate communicate=new HttpComm();
		String result=communicate.httpPost("http://www2.service.example/wap/include/NearPartnerList.php", map);
		if (result!=null) {
			SAXParserFactory saxf=SAXParserFactory.newInstance();
			saxf.setNamespaceAware(true);
			NearHandler handler=new NearHandler(1);
			SAXParser saxp;
			try {
				saxp=saxf.newSAXParser();
				try {
					saxp.parse(new InputSource(new StringReader(result)),handler);
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}
			list=handler.getNearList();
		}else {
			Log.v(TAG, "the return cate is null!check the httpPost");
		}
		return list!=null&&list.size()>0?list.get(0):null;
	}

	/**
	 * Returns null when there is no reply or when either "message" or "status" is missing;
	 * otherwise a map with just those two fields.
	 */
	public HashMap<String, String> errorCheck(String userId,
			String partnerId, String msg, String contack) {
		HashMap<String,String> hashMap=new HashMap<String, String>();
		hashMap.put("user_id", userId);
		hashMap.put("partner_id",partnerId);
		hashMap.put("content", msg);
		hashMap.put("contact_way", contack);
		hashMap.put("come_from", "android");	
		JSONObject jsonObject=new HttpComm().httpPosttoJson("http://www2.service.example/wap/include/PartnerErrorCheck.php", hashMap);
		HashMap<String,String> map=null;
		if (jsonObject==null) {
			return map;
		}
		try {
			 map=new HashMap<String, String>();
			map.put("message",jsonObject.getString("message"));
			map.put("status", jsonObject.getString("status"));
		} catch (JSONException e) {
			map=null;
		    e.printStackTrace();
		}
		return  map;
	}

	/**
	 * Type 0 sends mark "tuan" and parses with ProductHandler; every other value, for example 2,
	 * sends "quan" and uses CouponHandler. Only the first parsed entry is returned, or null when
	 * there is none.
	 */
	public HashMap<String, Object> getParnterMes(String tId,int type) {
		ArrayList<HashMap<String, Object>> list=null;
		HashMap<String, String> map=new HashMap<String, String>();
		map.put("team_id", tId);
		if( type==0)
			map.put("mark", "tuan");
		else
			map.put("mark", "quan");
		Communicate communicate=new HttpComm();
		String result=communicate.httpPost("http://www2.service.example/wap/include/NeartqInfo.php", map);
		if (result!=null) {
			SAXParserFactory saxf=SAXParserFactory.newInstance();
			saxf.setNamespaceAware(true);
			NewHandler handler=null;
			if (type==0) {
				handler=new ProductHandler();
			}else {
				handler=new CouponHandler();
			}
			SAXParser saxp;
			try {
				saxp=saxf.newSAXParser();
				try {
					saxp.parse(new InputSource(new StringReader(result)),handler);
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}
			list=handler.getList();
		}else {
			Log.v(TAG, "the return cate is null!check the httpPost");
		}
		return list!=null&&list.size()>0?list.get(0):null;
	}

	/**
	 * Posts the caller's map unchanged and returns CategoryHandler's list, or null when the post
	 * returned null.
	 */
	public ArrayList<HashMap<String, Object>> getCate(Map<String, String> map) {
		ArrayList<HashMap<String, Object>> list=null;
		Communicate communicate=new HttpComm();
		String result=communicate.httpPost("http://www2.service.example/wap/include/List.php", map);
		if (result!=null) {
			SAXParserFactory saxf=SAXParserFactory.newInstance();
			saxf.setNamespaceAware(true);
			CategoryHandler handler=new CategoryHandler();
			SAXParser saxp;
			try {
				saxp=saxf.newSAXParser();
				try {
					saxp.parse(new InputSource(new StringReader(result)),handler);
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}
			list=handler.getCateList();
		}else {
			Log.v(TAG, "the return cate is null!check the httpPost");
		}
		return list;
	}

	/**
	 * Posts the current user's id; returns false when the post returned null, otherwise decides
	 * from the account parsed out of the reply.
	 */
	public boolean logout() {
		String userid=CommonAccount.getInstance().getId();
		boolean  logoutState=false;
		HashMap<String, String> map=new HashMap<String, String>();
		map.put("id", userid);
		Communicate communicate=new HttpComm();
		String result=communicate.httpPost("http://www2.service.example/wap/include/Logout.php", map);
		if (result!=null) {
			SAXParserFactory saxf=SAXParserFactory.newInstance();
			saxf.setNamespaceAware(true);
			NewHandler handler=new AccountHandler();
			SAXParser saxp;
			try {
				saxp=saxf.newSAXParser();
				try {
					saxp.parse(new InputSource(new StringReader(result)),handler);
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}
			// logged out when the returned account no longer reports an active status
			logoutState=handler.getAccount().isStatus()?false:true;		
			Log.v(TAG, String.valueOf(logoutState));
		}else {
			Log.d(TAG, "the return logout info is null! check the httpPost");
		}
		return logoutState;
	}

	/**
	 * The reply is an array of arrays whose first element is an image address. The entry equal to
	 * url is moved to the front and the rest keep their order: for [["a"],["b"],["c"]] and url "b"
	 * the result is b, a, c. If several entries equal url, only one copy is kept. The url itself
	 * is not sent.
	 */
	public List<HashMap<String, Object>> getCustomerImgs(String partnerId,
			String url) {
		Map<String,String> map=new HashMap<String, String>();
		map.put("partner_id", partnerId);
		Communicate communicate=new HttpComm();
		JSONArray result=communicate.httpPosttoJsonArray("http://www2.service.example/wap/include/Picycle.php", map);
		List<HashMap<String, Object>> list=null;
		
		if (result!=null) {
			int len=result.length();
			List<HashMap<String, Object>> list2=new ArrayList<HashMap<String, Object>>();
			list=new ArrayList<HashMap<String, Object>>();
			try {
				// the image matching url goes first, the others keep their order
				HashMap<String, Object> select_map=null;
				for (int i=0;i<len;i++) {
					JSONArray obj=result.getJSONArray(i);
					HashMap<String, Object> tmpMap=new HashMap<String, Object>();
					tmpMap.put("image", obj.getString(0));
					if (obj.getString(0).equals(url)) {
						select_map=new HashMap<String,Object>();
						select_map.put("image", obj.getString(0));
					}else {
						list2.add(tmpMap);

					}
				}
				if (select_map!=null) {

					list.add(select_map);

				}
				for(HashMap<String, Object> hm:list2)
				{
					list.add(hm);
				}
			} catch (Exception e) {
				// One malformed element discards the whole result rather than returning a partial
				// list.
				list=null;
				e.printStackTrace();
			}
			return list;
		}
		return list;
		
	}
	/**
	 * Sends the current city id with num "1". When favoriteType is "1" only "star" is copied; for
	 * any other type the "num" field is also kept as customer_comment_num. A missing field in any
	 * element makes the whole result null.
	 */
	public List<HashMap<String, Object>> getFavoriteBusinessList(String favoriteType){
		Map<String,String> map=new HashMap<String,String>();
		map.put("cmd", favoriteType);
		map.put("city_id", String.valueOf(City.getInstance().getId()));
		map.put("num", "1");
		Communicate communicate=new HttpComm();
		JSONArray result=communicate.httpPosttoJsonArray("http://www2.service.example/wap/include/Rankinglist.php", map);
		List<HashMap<String,Object>> list=null;
		
		if( null!=result )
		{
			int len=result.length();
			list=new ArrayList<HashMap<String,Object>>();
			try
			{
				for(int i=0;i<len;i++)
				{
					JSONObject obj=result.getJSONObject(i);
					HashMap<String,Object> map0=new HashMap<String, Object>();
					map0.put("title", obj.getString("title"));
					if("1".equals(favoriteType))
					{
						map0.put("star", obj.getString("star"));
					}
					else
					{
						map0.put("star", obj.getString("star"));
						map0.put("customer_comment_num", obj.getString("num"));
					}
					map0.put("id", obj.getString("id"));
					map0.put("tuan", obj.getString("tuan"));
					map0.put("quan", obj.getString("quan"));
					map0.put("avgprice", obj.getString("avgprice"));
					map0.put("image", obj.getString("image"));
					map0.put("qname", obj.getString("qname"));
					map0.put("tname", obj.getString("tname"));
					list.add(map0);
				}
			}catch(Exception e)
			{
				list=null;
				e.printStackTrace();
			}
			
		}
		return list;
	}
	/**
	 * Unlike its siblings, returns null both when there is no reply and when the array is empty,
	 * so an empty array never yields an empty list. The integer degree is converted by
	 * BaseApp.countLevel before being stored.
	 */
	public List<HashMap<String, Object>> getHighestLevelCustomerList(String favoriteType){
		Map<String,String> map=new HashMap<String, String>();
		map.put("cmd", favoriteType);
		map.put("city_id", String.valueOf(City.getInstance().getId()));
		map.put("num","1");
		Communicate communicate=new HttpComm();
		JSONArray result=communicate.httpPosttoJsonArray("http://www2.service.example/wap/include/Rankinglist.php", map);	
		List<HashMap<String,Object>> list=new ArrayList<HashMap<String,Object>>();
		int len=result!=null?result.length():0;
		if (len>0) {
			try
			{
				for(int i=0;i<len;i++)
				{
					JSONObject obj=result.getJSONObject(i);
					HashMap<String,Object> map0=new HashMap<String, Object>();
					map0.put("customer_name", obj.getString("name"));
					map0.put("customer_degree", BaseApp.countLevel(obj.getInt("degree")));
				    map0.put("id", obj.getString("id"));
					map0.put("image", obj.getString("image"));
					list.add(map0);
				}
			}catch(Exception e)
			{
				list=null;
				e.printStackTrace();
			}
			return list;
		}else{
			return null;
		}
		
		
	}
	/**
	 * Sends no city id; an empty reply array gives an empty list, and a missing field in any
	 * element gives null.
	 */
	public List<HashMap<String, Object>> getMostCommentsList(String favoriteType){
		Map<String, String> map=new HashMap<String, String>();
		map.put("cmd", favoriteType);
		map.put("num", "1");
		Communicate communicate=new HttpComm();
		JSONArray result=communicate.httpPosttoJsonArray("http://www2.service.example/wap/include/Rankinglist.php", map);
		List<HashMap<String,Object>> list=null;	
		if (result!=null) {
			list=new ArrayList<HashMap<String, Object>>();
			int len=result.length();
			try
			{
				for(int i=0;i<len;i++)
				{
					JSONObject obj=result.getJSONObject(i);
					HashMap<String,Object> map0=new HashMap<String, Object>();
					map0.put("customer_name", obj.getString("name"));
					map0.put("customer_comment_num",obj.getString("num"));
					map0.put("id",obj.getString("id"));
					map0.put("image", obj.getString("image"));
					list.add(map0);
				}
			}catch(Exception e)
			{
				list=null;
				e.printStackTrace();
			}
		}
		return list;
	}
	/**
	 * Endpoint comes from the caller; each element must carry id, name, image and status, or the
	 * whole result becomes null.
	 */
	public List<HashMap<String, Object>> getAttentionFansList(String userId,String otherId,String url){
		Map<String , String> map=new HashMap<String, String>();
		map.put("user_id", userId);
		map.put("other_id", otherId);
		Communicate communicate=new HttpComm();
		JSONArray result=communicate.httpPosttoJsonArray(url, map);
		List<HashMap<String, Object>> list=null;
		if( null!=result )
		{
			int len=result.length();
			 list=new ArrayList<HashMap<String,Object>>();
			try
			{
				for(int i=0;i<len;i++)
				{
					JSONObject obj=result.getJSONObject(i);
					HashMap<String,Object> map0=new HashMap<String, Object>();
					map0.put("id", obj.getString("id"));
					map0.put("name", obj.getString("name"));
					map0.put("image", obj.getString("image"));
					map0.put("status", obj.getString("status"));
					list.add(map0);
				}
			}catch(Exception e)
			{
				list=null;
				e.printStackTrace();
			}
		}
		return list;
	}
	
	/**
	 * Returns the reply's "message" field, or null when there is no reply or the field is missing.
	 */
	public String AttentionOrCancel(String userId,String otherId,String url){
		Map<String , String> map=new HashMap<String, String>();
		map.put("user_id", userId);
		map.put("other_id", otherId);
		Communicate communicate=new HttpComm();
		JSONObject result=communicate.httpPosttoJson(url, map);
		String message=null;
		if( null!=result )
		{
			try
			{	
				message=result.getString("message");
			}catch(Exception e)
			{
				message=null;
				e.printStackTrace();
			}		
		}
		return message;
	}
	/**
	 * Overload that lists a user's pictures from a different endpoint; each element must have
	 * name, image and date, and each image value is logged through the app's own Log wrapper.
	 */
	public List<HashMap<String, Object>> getCustomerImgs(String userId){
		Map<String,String> map=new HashMap<String, String>();
		map.put("user_id", userId);
		Communicate communicate=new HttpComm();
		JSONArray result =communicate.httpPosttoJsonArray("http://www2.service.example/wap/include/PicParticulars.php", map);
		List<HashMap<String, Object>> list=null;
		if (result!=null) {
			list=new ArrayList<HashMap<String, Object>>();
			int length =result.length();
			try {
				for (int i = 0; i < length; i++) {
					JSONObject obj=result.getJSONObject(i);
					HashMap<String,Object> hashMap=new HashMap<String, Object>();
					hashMap.put("name", obj.getString("name"));
					hashMap.put("image",obj.getString("image"));
					hashMap.put("date",obj.getString("date"));
					com.tornevex.util.Log.d(TAG, obj.getString("image"));
					list.add(hashMap);
				}
			} catch (Exception e) {
				list=null;
				e.printStackTrace();
			}
		}
		 return list;
	}
	/**
	 * Expects an array reply and returns its first object; an empty array makes getJSONObject(0)
	 * throw, which is caught and gives null.
	 */
	public JSONObject EditPersonInfo(HashMap<String,String> map){
		Communicate communicate=new HttpComm();
		JSONArray result=communicate.httpPosttoJsonArray("http://www2.service.example/wap/include/Settings.php", map);
		JSONObject jsonObj=null;
		if( null!=result )
		{			
			try
			{  			 
				jsonObj=result.getJSONObject(0);
			}catch(Exception e)
			{
				jsonObj=null;
				e.printStackTrace();
			}
				
		}
		return jsonObj;
	}
	
	/**
	 * Any exception thrown by the post is caught and turned into a null result.
	 */
	public JSONObject queryLotteryInfo(String url,HashMap<String, String> m) {
		Communicate communicate=new HttpComm();
		JSONObject jsonObj = null;
		try {
			jsonObj =communicate.httpPosttoJson(url, m);
		} catch (Exception e) {
			jsonObj=null;
			e.printStackTrace();
		}
		return jsonObj;
	}
	/**
	 * Copies each top-level key of the reply into a string map; returns null when there is no
	 * reply or when reading any value throws.
	 */
	public HashMap<String, String> queryManyCustomerSynchInfo(String url,HashMap<String, String> m)
	{
		Communicate communicate=new HttpComm();
		JSONObject jsonObj = null;
		HashMap<String, String> map = null;
		try {
			jsonObj =communicate.httpPosttoJson(url, m);
			if (jsonObj!=null) {
				Iterator<String> it=jsonObj.keys();
				map = new HashMap<String, String>();
				while (it.hasNext()) {
					String key = it.next();
					String value = jsonObj.getString(key);
					map.put(key, value);
				}
			}
		} catch (Exception e) {
			map=null;
			e.printStackTrace();
		}
		return map;
	}
}
