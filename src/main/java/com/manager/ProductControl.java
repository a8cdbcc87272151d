/*
 * Fetches a product list by posting ParamAdapter parameters to a URL, then streams the XML reply
 * through the caller's NewHandler and stores the handler's list on the shared instance for later
 * reads. The handler has to collect its result during parsing, because only getList is read
 * afterwards.
 */
package com.manager;

import com.drarilor.Communicate;
import com.drarilor.HttpComm;
import com.drarilor.NewHandler;
import com.tornevex.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ProductControl {
	static final String TAG="ProductControl";
	private static ProductControl instance	= new ProductControl();
	/**
	 * Null until a request returns a body, and again after a request that returns none.
	 */
	public ArrayList<HashMap<String, Object>> productList;

	/**
	 * A static counter that callers set and read; nothing here updates it from a response.
	 */
	private static int count=0;
	public static int getCount() {
		return count;
	}

	public static void setCount(int c) { 
		count = c;
	}

	private ProductControl(){

	}

	public static ProductControl getInstance(){
		return instance;
	}

	public void setProductList(ParamAdapter paramAdapter,NewHandler handler,String url){
		Communicate comm = new HttpComm();
		HashMap<String,String> params = paramAdapter.getListParam();

		String cate=comm.httpPost(url,params);
		/*对xml进行解析，生成对应的类表*/
		if(cate!=null){
			SAXParserFactory saxf=SAXParserFactory.newInstance();
			saxf.setNamespaceAware(true);

			try{
				SAXParser saxp=saxf.newSAXParser();
				try {	
					// Parsing errors are only printed, and the list is still taken from the
					// handler, so whatever it collected before the error is stored.
					saxp.parse(new InputSource(new StringReader(cate)), handler);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}catch (ParserConfigurationException e) {
                e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}
			productList =handler.getList();
		}else{
			productList=null;
			Log.v(TAG,"the return cate is null!check the httpPost");
		}
	}

	public ArrayList<HashMap<String, Object>> getProductList() {

		return productList;
	}
}
