/*
 * Holds the signed-in user's profile, balances and pending order counters in static fields behind
 * one shared instance, so every caller reads and writes the same values. init() clears the login
 * identity, points and money and marks the user logged out. It leaves degree, ranking, gender,
 * address, avatar, the status types and the order counters as they were.
 */
package com.manager;

public class CommonAccount {

	private static CommonAccount instance	= new CommonAccount();

	
	
	/**
	 * These accessors are static, unlike the rest; statusType starts null and statusListType
	 * starts as a null array until set.
	 */
	public static String getStatusType() {
		return statusType;
	}

	public static void setStatusType(String statusType) {
		CommonAccount.statusType = statusType;
	}

	
	public static int[] getStatusListType() {
		return statusListType;
	}

	public static void setStatusListType(int[] statusListType) {
		CommonAccount.statusListType = statusListType;
	}

	private static int degree = 0;
	private static String id = "";
    private static String username = "";
    private static String password = "";
    private static String mobile = "";
    private static String email = "";
    private static String error = "";
    private static String statusType;
    private static int statusListType[];
    private static int rankingDegree = 0;
    private static String gender = "M";
    private static String address = "";
    private static String img = "";		//用户头像 
    /*用户有未处理的订单时记录其总个数*/
	private static int acount=0;
	

	/*用户未发表的评论个数*/
	private static int fcount=0;

	/*用户代付款的个数*/
	private static int pcount=0;

	/*用户待确认的订单个数*/
	private static int rcount=0;
	
	/*用户待发货的订单个数*/
	private static int scount=0;

	public String getGender() {
		return gender;
	}
	public void setGender(String gender) {
		// Setters assign through the class name because every field is static, so all callers
		// share the same values.
		CommonAccount.gender = gender;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		CommonAccount.address = address;
	}
	public String getImg() {
		return img;
	}
	public void setImg(String img) {
		CommonAccount.img = img;
	}
	public int getAcount() {
		return acount;
	}
	public void setAcount(int acount) {
		CommonAccount.acount = acount;
	}
	public int getFcount() {
		return fcount;
	}
	public void setFcount(int fcount) {
		CommonAccount.fcount = fcount;
	}
	public int getPcount() {
		return pcount;
	}
	public void setPcount(int pcount) {
		CommonAccount.pcount = pcount;
	}
	public int getRcount() {
		return rcount;
	}
	public void setRcount(int rcount) {
		CommonAccount.rcount = rcount;
	}
	public int getScount() {
		return scount;
	}
	public void setScount(int scount) {
		CommonAccount.scount = scount;
	}
	public int getRankingDegree() {
		return rankingDegree;
	}
	public void setRankingDegree(int rankingDegree) {
		CommonAccount.rankingDegree = rankingDegree;
	}
	private CommonAccount(){

	}

	public static CommonAccount getInstance(){
		return instance;
	}
	
	/*重置登录相关的参数*/
	public void init(){
		Scores		= "0";
		money		= "0";
		status		= false;
        id			= "";
        username	= "";
        password	= "";
        mobile		= "";
        email		= "";
        error		= "";
	}
	
	public int getDegree() {
		return degree;
	}

	public void setDegree(int degree) {
		CommonAccount.degree = degree;
	}

	public String getError() {
		return error;
	}
	public void setError(String error) {
		CommonAccount.error = error;
	}
	//用户积分
    private static String Scores = "0";
    //用户余额
    private static String money = "0";
	//用户登陆 status ＝ true
    private static boolean status = false;

	/**
	 * getName and getUsername read the same field, as do setName and setUsername.
	 */
	public String getName() {
		return username;
	}
	public void setName(String username) {
		CommonAccount.username = username;
	}
	public String getScores() {
		return Scores;
	}
	public void setScores(String Scores) {
		CommonAccount.Scores = Scores;
	}
	public String getMoney() {
		return money;
	}
	public void setMoney(String money) {
		CommonAccount.money = money;
	}
	public boolean isStatus() {
		return status;
	}
	public void setStatus(boolean status) {
		CommonAccount.status = status;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		CommonAccount.id = id;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		CommonAccount.username = username;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		CommonAccount.password = password;
	}
	public String getMobile() {
		return mobile;
	}
	public void setMobile(String mobile) {
		CommonAccount.mobile = mobile;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String  email) {
		CommonAccount.email = email;
	}
	
}
