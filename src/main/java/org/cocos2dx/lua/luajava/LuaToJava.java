/*
 * Connects a Cocos2d-x game's Lua scripts to the EldeVik platform SDK through static methods and
 * shared static state. init stores the activity and registers every SDK notification listener
 * before init, start and resume run on the UI thread, so it must be called before any other method
 * that uses mainAct. Lua handlers are registered by event name in luaFuncMap.
 * dispatchStatusEventAsync delivers SDK results to them on the GL thread as "yes" or "no".
 * Commands such as login, pay and logout are posted to the UI thread. loginflag follows login
 * state from the notifications, so a repeated login request can be answered without calling the
 * SDK.
 */
package org.cocos2dx.lua.luajava;

import android.content.ClipData;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.ClipboardManager;
import android.util.Log;
import android.widget.Toast;

import com.eldevik.android.DebugLog;
import com.eldevik.android.proxy.PMInitConfigure;
import com.eldevik.android.proxy.PMNotifications;
import com.eldevik.android.proxy.EldeVik;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class LuaToJava {
	/**
	 * Set only by init; every method below dereferences it, so calling any of them first throws a
	 * NullPointerException.
	 */
	static Cocos2dxActivity mainAct;
	/**
	 * Maps event names to Lua function handles; registering the same name again replaces the
	 * earlier handle.
	 */
	private static HashMap<String, Integer> luaFuncMap = new HashMap<String, Integer>();
	/**
	 * -1 means the version code has not been read successfully yet.
	 */
	private static int sAppVersionCode = -1;
	/**
	 * Set only by a login notification with code 0; cleared by logout, exit and account-switch
	 * notifications.
	 */
	private static Boolean loginflag = false;

	public static void init(Cocos2dxActivity cocoAct) {
		mainAct = cocoAct;
		XYinitSDK();
	}

	public static void registerScriptHandler(String name, int luafunc) {
		// An event with no registered handler is dropped silently when it is dispatched.
		luaFuncMap.put(name, luafunc);

	}

	public static void XYinitSDK() {

		DebugLog.open(true);

		PMInitConfigure initConfigure = new PMInitConfigure();

		initConfigure.setAppId(0);

		initConfigure.setAppKey("YOUR_APP_KEY");

		// Init results are ignored.
		EldeVik.defaultPlatform().setInitNotify(new PMNotifications() {

			@Override
			public void callback(int errorCode, String description) {
			}
		});
		
		EldeVik.defaultPlatform().setLoginNotify(new PMNotifications() {

			@Override
			public void callback(int errorCode, String description) {

				Log.e("ygjh","code======>>"+errorCode);
				// Only code 0 marks the user as logged in, but the notification is forwarded for
				// any code, so Lua receives "no" on a failed login.
				if (errorCode== 0)
				{
					loginflag = true;
					Log.e("ygjh","code==0");
				}
			
				Log.e("ygjh","k_EldeVik_cp_login_notification"+luaFuncMap.containsKey("k_EldeVik_cp_login_notification"));
				if (luaFuncMap.containsKey("k_EldeVik_cp_login_notification")) {
					dispatchStatusEventAsync(errorCode, "k_EldeVik_cp_login_notification");
				} 
			}
		});
		// 设置登出回调
		EldeVik.defaultPlatform().setLogoutNotify(new PMNotifications() {


			@Override
			public void callback(int errorCode, String description) {
				// Non-zero logout codes are ignored entirely, leaving loginflag and Lua untouched.
				if (errorCode== 0)
				{
					loginflag = false;
					dispatchStatusEventAsync(errorCode, "k_EldeVik_cp_logout_notification");
				}
			
			}
			
		});

		EldeVik.defaultPlatform().setPayNotify(new PMNotifications() {

			@Override
			public void callback(int errorCode, String description) {
				Log.e("ygjh","支付回掉-------》");
				// Forwarded for every code: 0 becomes "yes" and anything else "no".
				dispatchStatusEventAsync(errorCode, "k_EldeVik_cp_buy_result_notification");
			}
		});

		EldeVik.defaultPlatform().setExitNotify(new PMNotifications() {

			@Override
			public void callback(int errorCode, String description) {
				// Only code 0 finishes the activity and ends the process; any other code keeps the
				// game running.
				if (errorCode== 0)
				{
					loginflag = false;
					mainAct.finish();
					System.exit(0);
				}
			}
		});

		EldeVik.defaultPlatform().setSwitchAccountNotify(new PMNotifications() {
			@Override
			public void callback(int errorCode, String description) {

				// Account switching may also be reported as a logout, as the cases below show.
				switch (errorCode) {
				case 0: {
					Toast.makeText(mainAct.getApplicationContext(),
							"注销,并直接弹出登录窗口", Toast.LENGTH_LONG).show();
					loginflag = false;
					dispatchStatusEventAsync(errorCode, "k_EldeVik_cp_logout_notification");
				}
					break;
				// Code 100 reports a successful logout to Lua and then opens the SDK login again
				// straight away.
				case 100: {
					Toast.makeText(mainAct.getApplicationContext(),
							"注销,不弹出登录窗口", Toast.LENGTH_LONG).show();
					loginflag = false;
					dispatchStatusEventAsync(0, "k_EldeVik_cp_logout_notification");
					EldeVik.defaultPlatform().login(0);
				}
					break;
				// Any other code is sent as a switch-account event with success, whatever the code
				// was.
				default:
					dispatchStatusEventAsync(0, "k_EldeVik_cp_switchaccount_notification");
					break;
				}
			}

		});

		// Listeners are registered on the calling thread, while init, start and resume run later
		// on the UI thread in that order.
		EldeVik.defaultPlatform().setCurrentActivity(mainAct);
		mainAct.runOnUiThread(new Runnable() {
			public void run() {
				EldeVik.defaultPlatform().init(initConfigure);
				EldeVik.defaultPlatform().start();
				EldeVik.defaultPlatform().resume();
			}
		});

	}

	private static void dispatchStatusEventAsync(int errorCode, final String eventName) {
		// 0 maps to "yes" and any other code, e.g. 100, to "no".
		final String ret = errorCode == 0 ? "yes" : "no";
		// The handler lookup and the Lua call both happen on the GL thread, not on the thread that
		// delivered the notification.
		mainAct.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				Log.e("ygjh","eventname="+eventName+"ret="+ret);
				if (luaFuncMap.containsKey(eventName)) {
					try {
						Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFuncMap.get(eventName),ret);
					}catch(Exception e1){
						Log.e("ygjh","失败!!eventname="+eventName+"ret="+ret);
					}
				}
			}
		});
	}
	
	public static void extendData(String id, String name, String level, String zid, String zname){

		// Values are passed to the SDK unchecked.
		final Map<String, String> gameData = new HashMap<String, String>();
		gameData.put("roleId", id);
		gameData.put("roleName", name);
		gameData.put("roleLevel", level);
		gameData.put("zoneId", zid);
		gameData.put("zoneName", zname);
		mainAct.runOnUiThread(new Runnable() {
			public void run() {
				EldeVik.defaultPlatform().extendData(gameData);
			}
		});
		
	}

	public static void XYBuy(String orderId,
             String price, String paydes,String productName,
             String productid, String gamezoneid){	
    		// 单位是分
    		final Map<String, String> payInfo = new HashMap<String, String>();

    		payInfo.put("order",orderId);// 支付的订单号

    		// price must be an integer string: "6" becomes "600" in fen. A value such as "6.5"
    		// throws a NumberFormatException before any payment is posted.
    		String payAmount = Integer.toString(Integer.parseInt(price)*100);
    		payInfo.put("amount",payAmount);// 支付金额
    		try {
    			payInfo.put("paydes",URLEncoder.encode(paydes, "utf-8"));
    		}
    		catch (Exception e) {
    			e.printStackTrace();
    		}

    		payInfo.put("productId", productid);// 商品ID
    					
    		payInfo.put("productName",productName);// 商品名

    		payInfo.put("zoneId", "1");// 区服ID
    		
    		mainAct.runOnUiThread(new Runnable() {
    			public void run() {
    	    		EldeVik.defaultPlatform().pay(payInfo);
    			}
    		});
    		
    	
    		
    }
	private static Random random = new Random();
	
	/**
	 * Returns a value from 1 to n inclusive. For example, n=5 gives s=5, so 1+nextInt(5) falls in
	 * 1..5. When n is below 1, s is at most 0 and 1 is returned.
	 */
	public static int getRandomInt(int n) {
		int min = 1;

		int s = n - min + 1;
		if (s > 0) {
			min = min + random.nextInt(s);
		}
		return min;
	}
	
	public static String getMac(){
		// The WiFi manager and the connection info are used without null checks.
		WifiManager wifi = (WifiManager) mainAct.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		return info.getMacAddress();
	}
	
	public static void XYSwitchAccount(){
		mainAct.runOnUiThread(new Runnable() {
			public void run() {
				EldeVik.defaultPlatform().switchAccount();
			}
		});
	}
	
	
	// 退出
	public static void XYExit() {
		mainAct.runOnUiThread(new Runnable() {
			public void run() {
				EldeVik.defaultPlatform().exit();
			}
		});
	}
	
	public static String sessionId() {
		// Returned as the SDK gives it, with no null fallback, unlike NickName and getPlatForm.
		return EldeVik.defaultPlatform().sessionId();
	}

	public static String userID() {
		return EldeVik.defaultPlatform().loginUin();
	}
	
	public static String NickName(){
		String nickname = EldeVik.defaultPlatform().nickName();
		// A fixed fallback is returned when the SDK has no nickname.
		if (nickname==null)
			nickname = "测试";
		return nickname;
	}

	public static String getMusicFlag(){
		// Always "yes".
		return "yes";
	}
	// 平台
	public static String getPlatForm() {
		String plat = EldeVik.defaultPlatform().platform();
		if (plat==null)
			plat = "";
		return plat;
	}
	// 登录
	public static void XYLogin() { 
		mainAct.runOnUiThread(new Runnable() {
			public void run() {
				Log.e("ygjh","loginflag====>"+String.valueOf(loginflag));
				Log.e("ygjh","k_EldeVik_cp_login_notification====>"+luaFuncMap.containsKey("k_EldeVik_cp_login_notification"));
				// When a login notification with code 0 has already arrived and a handler exists,
				// success is replayed to Lua without another SDK login. Otherwise the SDK login is
				// opened.
				if (loginflag&&luaFuncMap.containsKey("k_EldeVik_cp_login_notification"))
				{
					dispatchStatusEventAsync(0, "k_EldeVik_cp_login_notification");
				}
				else
				{
					EldeVik.defaultPlatform().login(0);
				}
				
			}
		});

	}

	// 登出
	public static void XYLogout() {
		mainAct.runOnUiThread(new Runnable() {
			public void run() {
				EldeVik.defaultPlatform().logout();
			}
		});
	}

	public static String islogin() {

		String ret = "no";

		// Asks the SDK directly and does not consult loginflag.
		if (EldeVik.defaultPlatform().isLogined())
			ret = "yes";
		else
			ret = "no";

		return ret;
	}
	public static String version() {
		return EldeVik.defaultPlatform().version();
	}
	
	public static void ShowFloat() {
		// Runs on the caller's thread, unlike the commands posted to the UI thread.
		EldeVik.defaultPlatform().showFloatButton();
	}

	public static void HideFloat() {
		EldeVik.defaultPlatform().hideFloatButton();

	}
	

	
	public static String getDeviceModel() {
		return Build.MODEL;
	}

	public static String getSystemVersion() {
		return String.valueOf(Build.VERSION.SDK_INT);
	}
	
	public static int getAppVersionCode() {
		// On NameNotFoundException the cache stays -1, so -1 is returned and the lookup is retried
		// on the next call.
		if (sAppVersionCode==-1) 
		{
			try {
				PackageInfo packageInfo = mainAct.getPackageManager().getPackageInfo(mainAct.getPackageName(), 0);
				sAppVersionCode  = packageInfo.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}			 
		}
		return sAppVersionCode;
	}
	
	/**
	 * callback is a Lua handle called directly rather than through luaFuncMap. The clipboard is
	 * read on the UI thread and the text is delivered on the GL thread.
	 */
	public static void getPasteBoard(final int callback) {
		mainAct.runOnUiThread(new Runnable() {
			public void run() {
				String str = "";
				// Before Honeycomb only android.text.ClipboardManager exists; later versions read
				// a ClipData.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					ClipboardManager clipboardManager = (ClipboardManager) mainAct
							.getSystemService(Context.CLIPBOARD_SERVICE);
					CharSequence csq = clipboardManager.getText();
					if (csq != null)
						str = csq.toString();
				}
				else {
					android.content.ClipboardManager clipboard = (android.content.ClipboardManager)mainAct
							.getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clipData = clipboard.getPrimaryClip();
					// Only the first item is read; an empty clipboard or a non-text item yields
					// "".
					if (clipData != null && clipData.getItemCount() > 0) {
						CharSequence csq = clipData.getItemAt(0).getText();
						// non-text clipboard items have no text
						if (csq != null)
							str = csq.toString();
					}
				}
				
				// A final copy is needed so the inner runnable can capture it.
				final String restr = str;
				
				mainAct.runOnGLThread(new Runnable() {
					public void run() {
						Cocos2dxLuaJavaBridge.callLuaFunctionWithString(
								callback, restr);

					}
				});
				
			}
		});
	}

};
