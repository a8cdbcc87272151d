/*
 * Holds app-wide state in static fields that any screen reads and writes through plain getters and
 * setters: location status, coordinates, city and address, the chosen city id, sort order, and
 * refresh and dialog flags. It also holds fixed drawable id tables and upload file paths on
 * external storage. onCreate installs the crash handler unless DEBUG is true. The static helpers
 * show a loading dialog, turn a score into a level from 1 to 64, and draw watermarks onto a new
 * bitmap of the source's size, leaving the source unchanged. init and initLoc each reset a
 * different set of the location fields.
 */
package com.tornevex.app;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Environment;

import com.tornevex.R;
import com.tornevex.exception.CrashHandler;

import java.util.ArrayList;

public class BaseApp extends Application {
	
	/**
	 * Stays null until setLocList runs; the setter stores the caller's list itself rather than a
	 * copy.
	 */
	private static ArrayList<String> locList;

	/**
	 * 是不是正在定位 默认false
	 */
	private static boolean isLoc = false;
	
	/**
	 * 调试模式 默认false，为false时开启报错机制
	 */
	public static boolean DEBUG = false;
	
	/**
	 * 经纬度
	 */
	private static String latlong = "";
	
	/**
	 * 城市名
	 */
	private static String city = "无法定位";
	private static String detailAddress= "无法获取您的位置"; //自己的详细地址
	
	private static boolean isSwitchCity= false; //是否切换了城市，默认为false
	private static String used_nearby_cityid="";
	public static String area_id="";
	
	private static boolean scoreRuleDialogShow = true;		//积分规则的dialog是否显示，默认值为显示
	
	/**
	 * Each of the three paths is built once, when the class loads, by appending a file name to the
	 * external storage directory.
	 */
	private static String uploadingUri = Environment.getExternalStorageDirectory()+"/imageyasuohou.png";//压缩的图片的路径
	private static String uploadingHeadImgUri = Environment.getExternalStorageDirectory()+"/imageyasuohouhead.png";//压缩的图片的路径，头像大图
	private static String uploadingUnWaterPicUri = Environment.getExternalStorageDirectory()+"/unwaterfile.png";//未添加水印的图片
	
	private static boolean memberIsRefresh = false;			//我的中心是否刷新，默认不刷新
	
	/**
	 * Twenty ids, so valid indices run from 0 to 19.
	 */
	public static int[] listImg= {R.drawable.number_one_custumer,R.drawable.number_two_custumer,R.drawable.number_three_custumer,R.drawable.number_four_custumer
		,R.drawable.number_five_custumer,R.drawable.number_six_custumer,R.drawable.number_seven_custumer,R.drawable.number_eight_custumer,R.drawable.number_nine_custumer
		,R.drawable.number_ten_custumer,R.drawable.number_eleven_custumer,R.drawable.number_twelve_custumer,R.drawable.number_thirteen_custumer,R.drawable.number_fourteen_custumer
		,R.drawable.number_fifteen_custumer,R.drawable.number_sixteen_custumer,R.drawable.number_seventeen_custumer,R.drawable.number_eighteen_custumer,R.drawable.number_nineteen_custumer
		,R.drawable.number_twenty_custumer};
	
	/**
	 * The nearby table has six ids (indices 0 to 5) and the ranking table five (0 to 4), so one
	 * index range does not fit both.
	 */
	public static int[] nearby_listview_star = {R.drawable.star_0,R.drawable.star_1,R.drawable.star_2,R.drawable.star_3,R.drawable.star_4,R.drawable.star_5};
	public static int[] ranking_listview_star = {R.drawable.ranking_star_1,R.drawable.ranking_star_2,R.drawable.ranking_star_3,R.drawable.ranking_star_4,R.drawable.ranking_star_5};
	
	public static String getUploadingHeadImgUri() {
		return uploadingHeadImgUri;
	}
	private static final Integer[] IMAGE_LIST = new Integer[] {
		R.drawable.image1,
		R.drawable.image2,
		R.drawable.image3
	};
	
	public static Integer[] getImageList() {
		return IMAGE_LIST;
	}
	public static String getUploadingUri() {
		return uploadingUri;
	}
	
	public static boolean isScoreRuleDialogShow() {
		return scoreRuleDialogShow;
	}
	public static void setScoreRuleDialogShow(boolean scoreRuleDialogShow) {
		BaseApp.scoreRuleDialogShow = scoreRuleDialogShow;
	}
	
	private static String sortType ="0";
	
	public static String getSortType() {
		return sortType;
	}
	public static void setSortType(String sortType) {
		BaseApp.sortType = sortType;
	}
	
	public static ArrayList<String> getLocList() {
		return locList;
	}
	public static void setLocList(ArrayList<String> locList) {
		BaseApp.locList = locList;
	}
	
	public static String getUsed_nearby_cityid() {
		return used_nearby_cityid;
	}
	public static void setUsed_nearby_cityid(String used_nearby_cityid) {
		BaseApp.used_nearby_cityid = used_nearby_cityid;
	}
	
	public static boolean isSwitchCity() {
		return isSwitchCity;
	}
	public static void setSwitchCity(boolean isSwitchCity) {
		BaseApp.isSwitchCity = isSwitchCity;
	}
	
	 
	@Override
	public void onCreate() {
		super.onCreate();
		// When DEBUG is false, the crash handler gets the application context first and is then
		// asked to send reports saved earlier; when DEBUG is true, neither call is made.
		if (!DEBUG) {
			// 捕获错误机制
			CrashHandler crashHandler = CrashHandler.getInstance();
			crashHandler.init(getApplicationContext());
			crashHandler.sendPreviousReportsToServer();
		}	
	}
	
	public static String getDetailAddress() {
		return detailAddress;
	}
	public static void setDetailAddress(String detailAddress) {
		BaseApp.detailAddress = detailAddress;
	}
    /**
     * Resets isLoc, latlong and city only; detailAddress is left alone, unlike initLoc.
     */
    public static void init(){
    	BaseApp.isLoc = false;
    	BaseApp.latlong = "";
    	BaseApp.city = "无法定位";
	}
	
	
	public static boolean isLoc() {
		return isLoc;
	}
	
	public static void setLoc(boolean isLoc) {
		BaseApp.isLoc = isLoc;
	}

	
	public static String getLatlong() {
		return latlong;
	}
	public static void setLatlong(String latlong) {
		BaseApp.latlong = latlong;
	}
	
	public static String getCity() {
		return city;
	}
	public static void setCity(String city) {
		BaseApp.city = city;
	}
    
	//loading框的初始化
	public static ProgressDialog createProgressBar(Context c){
		// The dialog is shown before it is returned and can be cancelled with the back key; the
		// caller keeps the reference so it can dismiss it.
		ProgressDialog progressDlg = new ProgressDialog(c);
		progressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDlg.setMessage(c.getResources().getString(R.string.loading_info));
        progressDlg.setProgress(100);
        progressDlg.setCancelable(true);
        progressDlg.show();
		return progressDlg;
	}
	
	//计算积分对应的等级
	public static int countLevel(int s){
		// Scores of 20 or less give level 1. Above 20 the formula is truncated toward zero: s=21
		// gives (−10+√940)/20 ≈ 1.03, so level 1, and s=100 gives (−10+√4100)/20 ≈ 2.70, so level
		// 2. At s=42900 the result first reaches 65 and is capped to 64.
		int level = 1;
		if(s>20){
			//y=(-10+sqrt(10*10+40*x))/20
			level= (int)((-10+Math.sqrt(s*40+10*10))/20);
		}
		if(level>64){
			level =64;
		}
		return level;
	}
	
	//显示积分奖励的对话框
	public static AlertDialog.Builder showScoreDetailDialog(Context context,String type){
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle("积分奖励");
		return dialog;
	}
	
	//合成带水印的照片
	public static Bitmap MakeWaterPicture(Bitmap src,String username){
		int w = src.getWidth();
		int h = src.getHeight();
		String mstrTitle = "@"+username;
		String strTitle = "来自特惠汇 for Android";
		// Drawing happens on a fresh ARGB_8888 bitmap of the same size, so src is not altered.
		Bitmap bmpTemp = Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmpTemp);
        Paint p = new Paint();
        Paint p2 = new Paint();
        p2.setColor(Color.argb(120, 180, 180, 180));//argb方式设定颜色和透明度
        
        Typeface font = Typeface.create("Droid Sans Fallback ",Typeface.NORMAL);

        p.setColor(Color.rgb(240, 240, 240));// 画笔为浅灰色
        p.setTypeface(font);
        p.setTextSize(16f);// 字体大小
        //绘制原始Bitmap
        canvas.drawBitmap(src, 0f, 0f, p);
        // The translucent grey box spans x 10 to 190 and y h−45 to h−2, behind two 16 px text
        // lines that start at x=20 with baselines at h−25 (the @username line) and h−5.
        Rect rect = new Rect(10, h-45, 190, h-2);
        canvas.drawRect(rect, p2);
        canvas.drawText(mstrTitle, 20, h-25, p);
        canvas.drawText(strTitle, 20,h-5, p);
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();
		return bmpTemp;
	}
	/**
	 * 合成图片
	 * @param src
	 * @param watermark
	 * @return
	 */
    public static Bitmap createBitmap( Bitmap src, Bitmap watermark )
    {
       // A null src gives null; watermark is read without a check, so it must be non-null.
       if( src == null )
       {
          return null;
       }

       int w = src.getWidth();
       int h = src.getHeight();
       int ww = watermark.getWidth();
       int wh = watermark.getHeight();
       //create the new blank bitmap
       Bitmap newb = Bitmap.createBitmap( w, h, Bitmap.Config.ARGB_8888 );//创建一个新的和SRC长度宽度一样的位图
       Canvas cv = new Canvas( newb );
       //draw src into
       cv.drawBitmap( src, 0, 0, null );//在 0，0coordinates
       //在src的右下角画入水印
       cv.drawBitmap(watermark, w-ww , h-wh, null);
       //save all clip
       cv.save( Canvas.ALL_SAVE_FLAG );//保存
       cv.restore();
       return newb;
    }
   
    //定位相关的信息初始化
    public static void initLoc(){
    	// Resets the address and coordinates but, unlike init, leaves city and isLoc as they are.
    	setDetailAddress("无法获取您的位置");
    	setLatlong("");
    }
	
	
	public static boolean isMemberIsRefresh() {
		return memberIsRefresh;
	}
	public static void setMemberIsRefresh(boolean memberIsRefresh) {
		BaseApp.memberIsRefresh = memberIsRefresh;
	}
	public static String getUploadingUnWaterPicUri() {
		return uploadingUnWaterPicUri;
	}
	
	

}
