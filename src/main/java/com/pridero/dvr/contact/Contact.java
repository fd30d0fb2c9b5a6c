/*
 * Holds shared string keys and int codes, plus a few mutable static fields that act as
 * process-wide state. The string constants name preference files and entries. AnFangFragment, for
 * example, opens the preference file named by USER and reads its SELECTCARID entry. It then uses
 * that value as the name of a per-car preference file, from which it reads TACHID and the ANF*
 * switches. The int constants are codes that callers compare against, so each must stay distinct.
 * The non-final statics can be reassigned from anywhere and are shared by every user of the class.
 */
package com.pridero.dvr.contact;

/**
 * 存储常用常量
 * 
 */
public class Contact {
	public static final String PUBLIC = "mypublic";
	public static final int SELECT_PICTURE = 1118481;//选择照片
	/**
	 * These codes share one numeric range, and PERSONAL_SEX (10008) is declared after ADDCAR_BRAND
	 * (10009), so check a new code against the whole list, not just the last line.
	 */
	public static final int ADDCAR = 10001;
	public static final int ADD_COLOR_RESULT = 10002; //添加颜色
	public static final int PERSONAL_CENTER = 10003; //个人中心中切换头像
	public static final int PHONE_SET_OK = 10004; //设置手机号成功
	public static final int MAIL_SET_OK = 10005; //设置邮箱成功
	public static final int PERSONAL_ALTER = 10006; //个人主页修改个人信息成功
	public static final int SET_SEX = 10007; //设置性别提交成功
	public static final int ADDCAR_BRAND = 10009; //选择车的品牌成功
	public static final int PERSONAL_SEX = 10008; //个人中心选择性别
	
	/**
	 * Starts null and is shared by every screen that touches it, so readers must not assume it has
	 * been filled.
	 */
	public static String tempCar; //保存车的相关信息
	
	/**
	 * The string values, not the constant names, are what end up stored, so changing a value such
	 * as "carvolum" leaves entries already saved under the old name unreachable.
	 */
	public static final String CARVOLUME = "carvolum"; //保存车的排量
	public static final String CARNUM = "carnum"; //保存车牌号
	public static final String CARENGNUM = "carengnum"; //保存车发动机号
	public static final String CARCERT = "carcert"; //保存车验证号
	public static final String CARCOLOR = "carcolor"; //保存车颜色
	
	public static final String[] COLOR = {"\ufffd\ufffd\u026b", "\ufffd\ufffd\u026b", "\ufffd\ufffd\ufffd\ufffd\u026b",
			"\ufffd\ufffd\u026b", "\ufffd\u06fa\ufffd\u026b", "\ufffd\ufffd\u026b", "\ufffd\ufffd\u026b",
			"\ufffd\ufffd\u026b", "\ufffd\ufffd\u026b", "\ufffd\ufffd\u026b"}; //颜色
	
	/**
	 * Starts null until some code assigns it.
	 */
	public static String GROUPID; //环信的群组ID，appName#groupid
	public static final String USERHUANXIN = "userHuanXin";  //环信用户名
	public static final String TACHHUANXIN = "tachhuanxin"; //环信群账号，appName#groupId
	public static final String REMAINFLOW = "remainflow"; //剩余流量
	public static final String USEDFLOW = "usedflow"; //使用流量
	public static final String FLOW = "flow"; //流量总数
	public static final String FLOWSTARTDAY = "flowstartday"; //流量提醒的日期
	public static final String FLOWWARNVALUE = "flowwarn"; //流量低于设置值时提示
	/**
	 * Unlike the keys around them, these four are not final, so reassigning one changes the key
	 * AnFangFragment reads. It reads each one as a boolean, defaulting to true, from the per-car
	 * preference file.
	 */
	public static String ANFSTOP = "anfstop";
	public static String ANFSHAKE = "anfangshake";
	public static String ANFBRAKE = "anfbrake";
	public static String ANFTMP = "anftmp";
	
	/**
	 * 百度推送的UUID,tag可不存
	 */
	public static String UUID = "uuid";
	public static final String TACHPWD = "tachpwd"; //当前车的密码
	/**
	 * Null until a car is chosen, so readers need to handle that case.
	 */
	public static String SELECTCAR = null;  //选择车的车架号
	/**
	 *数据库存储车辆信息，车辆的表名，用于区别不同的车
	 */
	public static final String CARTYPE = "cartype";
	/**
	 * 数据库中显示或存储的车的汉字名称
	 */
	public static final String CARNAME = "carname";
	/**
	 * 数据库中显示或存储的车的名称
	 */
	public static final String CAR = "car";

	/**
	 * 保存车的预览图
	 */
	public static final String CARFILE = "filename";
	/**
	 *保存车的七位ID， org_users_car表中的id
	 */
	public static final String CARID = "carid";
	public static final String CARYEAR = "caryear";
	/**
	 * 保存当前选择的car_tach_id
	 */
	public static final String SELECTCARID = "selectcarid";
	/**
	 * 保存登录用户判断是不是第一次登陆
	 */
	public static final String ISFIRST = "isfirst";
	/**
	 *保存是否使用网络标识：0,代表全网，1代表WiFi,2,代表仅移动网络 
	 */
	public static final String NETWORKTYPE = "networktype";
	/**
	 * 全局变量，用于切换网络标识
	 */
	public static final String ALLFLOW = "allflow";
	
	/**
	 * 控制当前聊天界面是单聊还是群聊，默认群聊
	 */
	public static int ConversationMode = 0; // 群聊

	/**
	 * 
	 * 个人中心部分
	 * 
	 */
	// 性别
	public static final String USERSEX = "userSex"; // 保存的性别的字段名
	// 年龄
	public static final String USEROLD = "userOld"; // 保存的登陆用户年龄的字段名
	// 个性签名
	public static final String USERSIGN = "userSign"; // 保存的登陆用户个性化签名的字段名
	// 微信号
	public static final String USERWEIXIN = "userWeixin";
	// 创建时间
	public static final String USERCREATETIME = "userCreateTime";


	// 保存的登陆用户头像的字段名
	public static final String USERHEADIMG = "userHeadImg";
	/**
	 * AnFangFragment reads this entry from the per-car preference file and sends its value to the
	 * server as car_tach_id.
	 */
	public static final String TACHID = "tachid";
	// 保存的当前用户的 id
	public static final String USERID = "userid";
	// 保存的当前用户名 子键
	public static final String USERNAME = "username";
	// 保存的当前用户的密码 子键
	public static final String USERPWD = "userPwd";
	// 登陆数据库名
	public static final String USER = "user";
	// 保存的手机通讯录
	public static final String USERPHONE = "userPhone";
	// 保存的邮箱联系人
	public static final String USEREMAIL = "userEmail";

}
