/*
 * Holds the server endpoints as public static strings, each made by joining one base address with
 * a path of the form /index.php/Api/<module>/<action>. All of them are built once when the class
 * initializes, so reassigning urlHead afterwards leaves the already built endpoints unchanged.
 * Other classes read these fields directly, as TimeLineFragment does with ABLUMLIST.
 */
package com.pridero.dvr.network;

/**
 * 网络请求URL管理类
 */
public class HttpUrls {

	/**
	 * The base comes from the system property dvr.server when it is set, and otherwise from the
	 * built-in default; the value must have no trailing slash, because every path below starts
	 * with one.
	 */
	public static String urlHead = System.getProperty("dvr.server", "http://203.0.113.10");

	/**
	 * The Login module covers login, registration, verification codes, password recovery, logout
	 * and language; the User module covers profile, car and SOS settings.
	 */
	public static String LOGINURL = urlHead + "/index.php/Api/Login/login";
	public static String REGISTERURL = urlHead + "/index.php/Api/Login/register";
	public static String GETCODEURL = urlHead + "/index.php/Api/Login/getCode";
	public static String FINDPWDURL = urlHead + "/index.php/Api/Login/findpwd";
	public static String CARBRANDURL = urlHead + "/index.php/Api/User/carLogoList";
	public static String MYPUBLIC = urlHead + "/index.php/Api/User/userPublish";
	public static String CARCOLORURL = urlHead + "/index.php/Api/User/carColor";
	public static String USERCAR = urlHead + "/index.php/Api/User/userCar";
	public static String ADDCAR = urlHead + "/index.php/Api/User/createCar";
	public static String DELETECAR = urlHead + "/index.php/Api/User/delCar";
	public static String USERCARLIST = urlHead + "/index.php/Api/User/userCarList";
	public static String EDITCAR = urlHead + "/index.php/Api/User/editCar";
	public static String SAFEMSG = urlHead + "/index.php/Api/Message/listMsg";
	public static String SHARELIST = urlHead + "/index.php/Api/Album/shareLists";
	public static String VIEWSHARE = urlHead + "/index.php/Api/Album/viewShare";
	public static String ADDCOMMENT = urlHead + "/index.php/Api/Album/addCommon";
	public static String SOSINFO = urlHead + "/index.php/Api/User/sosInfo";
	/**
	 * Split over two lines, but joined exactly like the other endpoints.
	 */
	public static String EDITCHANNLEAVATOR = urlHead
			+ "/index.php/Api/Channel/editChannelAvator";
	/**
	 * Path segments such as ablumDetail and album_day are sent exactly as written, so any change
	 * must match the names the server uses.
	 */
	public static String ALBUMDETAIL = urlHead + "/index.php/Api/Album/ablumDetail";
	public static String DAYALBUMLIST = urlHead + "/index.php/Api/Album/album_day";

	/**
	 * Together with ALBUMDETAIL and DAYALBUMLIST, this uses the Album module, which also serves
	 * the album list, sharing and comments.
	 */
	public static String DELETEALBUM = urlHead + "/index.php/Api/Album/de_album_image";

	/**
	 * 每天视频id获得
	 */
	public static String DAYVIDEOLIST = urlHead + "/index.php/Api/Video/video10_day";

	/**
	 * Another Album module action, listed separately from the share list and share view endpoints
	 * above.
	 */
	public static String PUBLICPHOTO = urlHead + "/index.php/Api/Album/publishs";

	/**
	 * The only Channel module action between the album and binding endpoints; the other channel
	 * endpoints come further down.
	 */
	public static String DELETEUSER = urlHead + "/index.php/Api/Channel/delCuser";

	//绑定tachId

	public static String BINDTACH = urlHead + "/index.php/Api/User/bindTach";
	/**
	 * BINDTACH and UNBINDTACH are both User module actions on the same binding, with differently
	 * shaped action names.
	 */
	public static String UNBINDTACH = urlHead + "/index.php/Api/User/bind_out";


	/**
	 * 设置紧急联系人的URL
	 */
	public static String SOS_SET_URL = urlHead + "/index.php/Api/User/setSos";

	/**
	 * 修改手机号的URL
	 */
	public static String MODIFY_PHONE_URL = urlHead + "/index.php/Api/User/setPhone";

	/**
	 * 修改邮箱地址的URL
	 */
	public static String MODIFY_MAIL_URL = urlHead + "/index.php/Api/User/setEmail";

	/**
	 * 根据用户填写的昵称，性别，QQ或者微信的号码，进行更新
	 */
	public static String SETUSERINFO_URL = urlHead + "/index.php/Api/User/setUserinfo";

	/**
	 * 设置用户的性别
	 */
	public static String SETSEX_URL = urlHead + "/index.php/Api/User/modifySex";

	/**
	 * http 获取视频列表的URL
	 */
	public static String VIDEO_LIST_10 = urlHead + "/index.php/Api/Video/video10_list";

	/**
	 * http 获取聊天频道列表的URL
	 */
	public static String CHANNEL_LIST = urlHead + "/index.php/Api/Channel/channelLisrt";

	/**
	 * http 获取相册列表的URL
	 */
	public static String ABLUMLIST = urlHead + "/index.php/Api/Album/ablumlist";

	/**
	 * http 获取相册模块更新间隔的URL
	 */
	public static String MODULE = urlHead + "/index.php/Api/Album/ablum_module";

	/**
	 * http 获取视频10s的路径路径
	 */
	public static String VIDEO_PATH_10s = urlHead + "/index.php/Api/Video/get_video10s";

	/**
	 * 添加反馈信息的URL
	 */
	public static String ADDMESSAGE = urlHead + "/index.php/Api/User/addMessage";

	/**
	 * 退出登录的URL
	 */
	public static String EXITLOGIN = urlHead + "/index.php/Api/Login/logout";

	/**
	 * 设置语言的URL
	 */
	public static String LANGUAGE = urlHead + "/index.php/Api/Login/language";

	/**
	 * 创建聊天频道的URL
	 */
	public static String CREATE_CHANNEL = urlHead
			+ "/index.php/Api/Channel/createChannel";
	/**
	 * 设备号查找用户的URL
	 */
	public static String SEARCH_USER = urlHead + "/index.php/Api/Channel/findUser";

	/**
	 * 频道详情的URL
	 */
	public static String CHANNLE_INFO = urlHead + "/index.php/Api/Channel/cInfo";

	/**
	 * 添加频道成员的URL
	 */
	public static String ADD_USER = urlHead + "/index.php/Api/Channel/joinUser";

	/**
	 * 退出或者删除频道的URL
	 */
	public static String QUITE_CHANNLE = urlHead + "/index.php/Api/Channel/quitChannel";

	/**
	 * 修改频道名称的URL
	 */
	public static String CHANGE_CHANNLE_NAME = urlHead + "/index.php/Api/Channel/editChannelName";

	/**
	 * 修改频道简介的URL
	 */
	public static String CHANGE_CHANNLE_INFO = urlHead + "/index.php/Api/Channel/editChannelInfo";

	// ///////////////////流量使用/////////////////////
	/**
	 * 更新设置更新流量后的 标志请求
	 */
	public static String SETFLOWFLAG = urlHead + "/index.php/Api/User/setFlowFlag";

	/**
	 * 跟新手机需要更新流量的时间
	 */
	public static String SETFLOWDAY = urlHead + "/index.php/Api/User/setFlowDay";

	/**
	 * 文件服务器地址
	 */
	public static String LOCATIONFILE = urlHead + "/Public/roadmsg/";

	/**
	 * 频道头像
	 */
	public static String CHANNLEFACE = urlHead + "/index.php/Api/Channel/get_channel_face";
}
