/*
 * Turns a 1295-byte ID card record into a UserIDCardInfo. The text fields are cut at fixed
 * positions from a 256-byte UTF-16LE block, and decodeNation maps the two-digit nation code to a
 * name. IDCReaderSDK is then initialised and asked to unpack the record, and a photo is read back
 * from a BMP file under the auth path or the external storage root. A text error returns null, but
 * an init result other than 0 or a failed photo only leaves the image unset.
 */
package com.renrazo.android.IDCReader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.FileInputStream;

public class IDUtil {
	
	private static String TAG = "IDUtil";
	
	/**
	 * 解码身份证数据
	 * @param idData 身份证数据
	 * @param authpath 证书文件路径（需要身份证BMP格式图片时，传入null时从挂载根目录下wltlib文件下获取证书及授权文件）
	 * @return 成功:身份证信息对象;失败:null
	 */
	public static UserIDCardInfo getUserInfo(byte[] idData, String authpath) {
		UserIDCardInfo user = null;
		if(idData == null || idData.length == 0){
			Log.d(TAG, "ID data length is error");
			return user;
		}
		// Only records of exactly IDCardInfoLen (1295) bytes are decoded. Any other length returns
		// null, and so does a record whose text can't be decoded.
		if(idData.length != IDCardInfoLen){
			Log.d(TAG, "ID data length is error");
			return user;
		}
		user = new UserIDCardInfo();
		int ret;
		// Stays 6 unless unpack returns 1, and only the value 1 makes the code below load the
		// photo.
		int getImage = 6;//照片解码失败
		try {
			// 解码数据
			byte[] textBytes = new byte[256];
			// Copies record bytes 14 to 269. As UTF-16LE these decode to 128 characters, enough
			// for every field sliced below.
			for (int k = 0; k < 256; k++) {
				textBytes[k] = idData[k + 14];
			}
			String decoded = new String(textBytes, "UTF-16LE");
			String text=new String(decoded.getBytes("UTF-8"));
			// Field widths in characters: name 15, sex 1, nation 2, birthday 8, address 35, ID 18,
			// authority 15, start 8, end 8, remark 18, which sum to 128. A shorter text makes
			// substring throw, and the record is then discarded.
			user.setuName(text.substring(0, 15));
			// Only the character "1" maps to male. Any other value, blank included, maps to
			// female.
			if (text.substring(15, 16).equals("1")) {
				user.setuSex("男");
			}else {
				user.setuSex("女");
			}
			// Two characters are parsed as the nation code. A non-digit throws, and the catch
			// below then returns null.
			int nation = Integer.parseInt(text.substring(16, 18));
			user.setuNation(decodeNation(nation));
			user.setuBirthday(text.substring(18, 26));
			user.setuAddress(text.substring(26, 61));
			user.setuID(text.substring(61, 79));
			user.setuAuthor(text.substring(79, 94));
			user.setuExpDateStart(text.substring(94, 102));
			user.setuExpDateEnd(text.substring(102, 110));
			user.setuRemark(text.substring(110, 128));
						
			// 初始化SDK
			if(authpath == null){
				ret = IDCReaderSDK.Init();
			}else{
				ret = IDCReaderSDK.InitWithPath(authpath);
			}
			
			if(ret != 0){
				Log.d(TAG, "IDCReaderSDK init exception." );
			}else{
				// The whole 1295-byte record goes into the first bytes of this 1384-byte buffer,
				// so the last 89 bytes stay zero.
				byte[] ruotBuffer = new byte[1384];
				byte[] option = new byte[12];
				option[0] = (byte) 5;
				option[2] = (byte) 1;
				option[4] = (byte) 0x5b;
				option[5] = (byte) 3;
				option[6] = (byte) 0x33;
				option[7] = (byte) 1;
				option[8] = (byte) 0x5a;
				option[9] = (byte) 0xb3;
				option[10] = (byte) 30;
				
				for(int i = 0; i < IDCardInfoLen; i++){
					ruotBuffer[i] = idData[i];
				}
				// Any return value other than 1 counts as failure and leaves getImage at 6.
				if(IDCReaderSDK.unpack(ruotBuffer, option) == 1){
					getImage = 1;
				}
			}
		} catch (Exception e) {
			// Any exception from text parsing, nation parsing or SDK init drops the partly filled
			// user, and the caller gets null.
			Log.d(TAG, e.getMessage() );
			return null;
		}
		
		Log.d(TAG, "Readflage:" + getImage );
		
		if (getImage == 1) {
			// A missing or unreadable photo file only prints the stack trace, and the user is
			// still returned with no image.
			try {
				FileInputStream in = null;
				// With a null authpath the file read is the external storage root plus
				// "/wltlib/zp.bmp". With an authpath of "/data/x" it is "/data/x/wltlib/zp.bmp".
				if(authpath == null){
					in = new FileInputStream((Environment.getExternalStorageDirectory() + IDCardInfoPhoto_authpath));
				}else{
					in = new FileInputStream((authpath + IDCardInfoPhoto_authpath));
				}
				Bitmap img = BitmapFactory.decodeStream(in);
				in.close();
				user.setuImage(img);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			Log.d(TAG, "照片解码失败，请检查路径...");
		}
		
		return user;
	}

	/**
	 * 解码民族
	 */
	public static String decodeNation(int code) {
		String mMsg = "";
		switch (code) {
			case 1:
				mMsg = "汉";
				break;
			case 2:
				mMsg = "蒙古";
				break;
			case 3:
				mMsg = "回";
				break;
			case 4:
				mMsg = "藏";
				break;
			case 5:
				mMsg = "维吾尔";
				break;
			case 6:
				mMsg = "苗";
				break;
			case 7:
				mMsg = "彝";
				break;
			case 8:
				mMsg = "壮";
				break;
			case 9:
				mMsg = "布依";
				break;
			case 10:
				mMsg = "朝鲜";
				break;
			case 11:
				mMsg = "满";
				break;
			case 12:
				mMsg = "侗";
				break;
			case 13:
				mMsg = "瑶";
				break;
			case 14:
				mMsg = "白";
				break;
			case 15:
				mMsg = "土家";
				break;
			case 16:
				mMsg = "哈尼";
				break;
			case 17:
				mMsg = "哈萨克";
				break;
			case 18:
				mMsg = "傣";
				break;
			case 19:
				mMsg = "黎";
				break;
			case 20:
				mMsg = "傈僳";
				break;
			case 21:
				mMsg = "佤";
				break;
			case 22:
				mMsg = "畲";
				break;
			case 23:
				mMsg = "高山";
				break;
			case 24:
				mMsg = "拉祜";
				break;
			case 25:
				mMsg = "水";
				break;
			case 26:
				mMsg = "东乡";
				break;
			case 27:
				mMsg = "纳西";
				break;
			case 28:
				mMsg = "景颇";
				break;
			case 29:
				mMsg = "柯尔克孜";
				break;
			case 30:
				mMsg = "土";
				break;
			case 31:
				mMsg = "达斡尔";
				break;
			case 32:
				mMsg = "仫佬";
				break;
			case 33:
				mMsg = "羌";
				break;
			case 34:
				mMsg = "布朗";
				break;
			case 35:
				mMsg = "撒拉";
				break;
			case 36:
				mMsg = "毛南";
				break;
			case 37:
				mMsg = "仡佬";
				break;
			case 38:
				mMsg = "锡伯";
				break;
			case 39:
				mMsg = "阿昌";
				break;
			case 40:
				mMsg = "普米";
				break;
			case 41:
				mMsg = "塔吉克";
				break;
			case 42:
				mMsg = "怒";
				break;
			case 43:
				mMsg = "乌孜别克";
				break;
			case 44:
				mMsg = "俄罗斯";
				break;
			case 45:
				mMsg = "鄂温克";
				break;
			case 46:
				mMsg = "德昂";
				break;
			case 47:
				mMsg = "保安";
				break;
			case 48:
				mMsg = "裕固";
				break;
			case 49:
				mMsg = "京";
				break;
			case 50:
				mMsg = "塔塔尔";
				break;
			case 51:
				mMsg = "独龙";
				break;
			case 52:
				mMsg = "鄂伦春";
				break;
			case 53:
				mMsg = "赫哲";
				break;
			case 54:
				mMsg = "门巴";
				break;
			case 55:
				mMsg = "珞巴";
				break;
			case 56:
				mMsg = "基诺";
				break;
			case 97:
				mMsg = "其他";
				break;
			case 98:
				mMsg = "外国血统中国籍人士";
				break;
			// Any unlisted code, such as 0, 57 or 99, gives an empty string, not an error.
			default:
				mMsg = "";
				break;
		}
		return mMsg;
	}
	
	private static final String IDCardInfoPhoto_authpath = "/wltlib/zp.bmp";
	private static final int IDCardInfoLen = 1295;
}
