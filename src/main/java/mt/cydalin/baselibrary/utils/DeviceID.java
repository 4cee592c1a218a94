/*
 * Builds an upper-cased client id of the form "{androidId-hash}", where the hash is the MD5 of
 * concatenated Build fields. Each part is filled in its own try block. A failure in one part
 * leaves that part's fixed fallback string while the other part is still computed.
 */
package mt.cydalin.baselibrary.utils;

import android.app.Application;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DeviceID {

	// 获得的硬件编号
	public static String get_client_id(){
		String id_md5 = "em";
		try{
			String id_hardware = android.os.Build.BOARD +
					android.os.Build.BRAND + android.os.Build.DEVICE +
					android.os.Build.DISPLAY + android.os.Build.HOST +
					android.os.Build.ID + android.os.Build.MANUFACTURER +
					android.os.Build.MODEL + android.os.Build.PRODUCT +
					android.os.Build.TAGS + android.os.Build.TYPE +
					android.os.Build.USER;
			id_md5 = stringToMD5(id_hardware);
		}catch(Exception e){};
		String szAndroidID = "ea";
		try{
			// The Application is read from ActivityThread's mInitialApplication field by
			// reflection, so no Context parameter is needed.
			Class<?> activityThread =
					Class.forName("android.app.ActivityThread");
			Field appF =
					activityThread.getDeclaredField("mInitialApplication");
			Method m0 =
					activityThread.getMethod("currentActivityThread");
			Object obj = m0.invoke(null);
			appF.setAccessible(true);

			Application app = (Application) appF.get(obj);

			szAndroidID =
					Settings.System.getString(app.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		}catch(Exception e){}
		// If the settings lookup returned null, concatenation writes "null", which the
		// upper-casing turns into "NULL".
		String ret = "{" + szAndroidID + "-" + id_md5+ "}";
		return ret.toUpperCase();
	}

	/**
	 * 获取ID字符串的md5
	 */
	public static String stringToMD5(String plainText) {
		byte[] secretBytes = null;
		try {
			secretBytes = MessageDigest.getInstance("md5").digest(plainText.getBytes());
		} catch (NoSuchAlgorithmException e) {
			return new String("e5");
		}
		// BigInteger drops leading zero digits. A digest whose first byte is 0x0a prints 31 hex
		// digits, and the loop pads it back to 32.
		String md5code = new BigInteger(1, secretBytes).toString(16);// 16进制数字
		// 如果生成数字未满32位，需要前面补0
		for (int i = md5code.length(); i < 32; i++) {
			md5code = "0" + md5code;
		}
		return md5code;
	}
}
