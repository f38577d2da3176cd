/*
 * Collects the integer codes the app passes around: Handler message kinds, startActivityForResult
 * request codes and per-module action identifiers, grouped by the comments above them. Values
 * repeat across groups and sometimes within one (0, 2, 3 and 11 each appear more than once), so a
 * code only has meaning next to the switch or request that reads it.
 */
package com.crystal.constant;

public class Constant {
	/**拆模**/
	public final static int BINDBARCODE = 0;
	public final static int IMAGECAIJI = 2;
	
	
	public final static int JIANZHENGOVER = 3;
	
	/**取样**/
	public final static int QUYANGOVER = 3;
	
	public final static int BAOYANSHENQING = 1;
	/**
	 * GETGPSRESULT is the once-a-second tick of the GPS wait loop in OfflineChaiMo, so it must
	 * differ from SHOWMESSAGE, SHOWTOAST and LOCATIONRESULT, which the same handler switches on.
	 */
	public final static int GETGPSRESULT = 16;
	
	/**管理**/
	public final static int CHAIMOGUANLI = 3;
	public final static int QUYANGGUANLI = 2;
	public final static int JIANLIJZGUANLI = 5;
	public final static int SHANGTONGJZGUANLI = 4;
	
	
	
	/* 委托 */
	public final static int WEITUOBACK = 4;

	public final static int WEITUOZHIDAN = 14;

	public final static int OFFLINEDOWNLOAD = 7;
	public final static int OFFLINEUPLOAD = 8;

	public final static int SHOW_LISTVIEW = 33;

	public final static int REQUEST_CHANGE = 998;

	public final static int DATE_DIALOG_ID = 22;

	public final static int SHOW_PRODIALOG = 44;

	public final static int BINDLISTVIEW = 8;

	// 我的消息
	public final static int WODEXIAOXI = 12;

	public final static int SHANGHUNDAOCHANG = 13;
	
	/* 上传GPS定位结果 */
	public final static int PROJECTLOCATE = 9;
	/* 现场养护 */
	public final static int XIANCHANGYANGHU = 10;
	/* 扫描批次 */
	public final static int SCANSEARCH = 11;
	
	public final static int SHOW_DATAPICK = 11;
	/* 样品台账 */
	public final static int SAMPLESEARCH = 6;

	/* 详细信息显示 */
	public final static int DETAILVIEW = 1;
	
	/**
	 * REQUEST_SCAN and REQUEST_CAMERA are both case labels of one onActivityResult switch, so they
	 * must stay distinct.
	 */
	public final static int REQUEST_SCAN = 999;
	public final static int REQUEST_CAMERA = 997;
	
	

	/* 定位结果 */
	public final static int LOCATIONRESULT = 32;

	/* 程序状态 */
	public final static int SUCCEED = 0;
	public final static int FAIL = 1;
	public final static int FINISHED = 2;
	public final static int ERROR = 3;
	public final static int SHOWMESSAGE = 4;
	/**
	 * Equal to FINISHED, so one switch cannot use both as case labels.
	 */
	public final static int SHOWTOAST = 2;

	/* 主页面跳转 */
	public final static int TOGGLE = 1 << 14;
	public final static int GOTOMAINPAGE = 1 << 13;

	public final static int REFRESHDATA = 1 << 12;
	public final static int LOADMORE = 1 << 6;
}
