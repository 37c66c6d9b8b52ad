/*
 * Stores the logged-in account, one-time UI flags and debug settings in three private
 * SharedPreferences files: "account", "cmt_cache" and "debug_cache". Every setter opens a fresh
 * editor and commits synchronously, so the value is on disk when the call returns and each call
 * stands alone. Getters return "" or false for a key that was never written, which marks a
 * logged-out user or a guide not yet shown. saveLogin fills the account file, the single-field
 * setters and changeUserInfo later update it, and cleareLoginUser wipes it.
 */
package com.melrelio.figure.share.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.melrelio.figure.share.bean.LoginUser;

public class Cache {
    private static final String ACCOUNT_FILE_NAME = "account";
    private static final String ACCOUNT_USER_NAME = "user_name";
    private static final String ACCOUNT_PASSWORD = "password";
    private static final String ACCOUNT_USER_ID = "user_id";
    private static final String ACCOUNT_EMAIL = "email";
    private static final String ACCOUNT_PHONE_NUMBER = "phone_number";
    private static final String ACCOUNT_HEAD_IMG_URL = "head_url";
    private static final String ACCOUNT_SUBJECT = "subject";
    private static final String ACCOUNT_EXTERNAL_TYPE = "external_type";

    private static final String CMT_CACHE_FILE_NAME = "cmt_cache";
    private static final String CMT_CACHE_POP = "cmt_cache_pop";
    /**
     * Prefix only; the current version name is appended to it, so each app version gets its own
     * guide flag.
     */
    private static final String CMT_GUIDE_SHOWED = "cmt_guide_";

    private static final String CMT_IMAGE_EDIT_GUIDE_SHOWED = "cmt_image_edit_guide_show";
    private static final String CMT_HOME_GUIDE_SHOWED = "cmt_home_guide_show";

    private static final String DEBUG_CACHE_FILE_NAME = "debug_cache";
    private static final String DEBUG_CACHE_SERVER = "debug_cache_server";
    private static final String DEBUG_CACHE_ISSHOW_VOICESETTINGS = "debug_cache_voice";

    /**
     * Returns a new editor on each call; its changes are written only when commit or apply is
     * called on it.
     */
    public static SharedPreferences.Editor getSharedPreferencesEditor(Context context, String name) {
        SharedPreferences sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        return sp.edit();
    }

    public static SharedPreferences getSharedPreferences(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Overwrites every account field from user; passing null to putString removes that key, so a
     * null field reads back as "".
     */
    public static void saveLogin(Context context, LoginUser user) {
        SharedPreferences.Editor edit = getSharedPreferencesEditor(context, ACCOUNT_FILE_NAME);
        edit.putString(ACCOUNT_USER_NAME, user.UserName);
        // 密码不存到本地（应用不读它），以前存下的一并清掉
        edit.remove(ACCOUNT_PASSWORD);
        edit.putString(ACCOUNT_USER_ID, user.Id);
        edit.putString(ACCOUNT_EMAIL, user.Email);
        edit.putString(ACCOUNT_PHONE_NUMBER, user.PhoneNumber);
        edit.putString(ACCOUNT_HEAD_IMG_URL, user.HeadUrl);
        edit.putString(ACCOUNT_SUBJECT, user.Subject);
        edit.putString(ACCOUNT_EXTERNAL_TYPE, user.ExternalType);
        // All puts and the password removal are applied together in one synchronous commit.
        edit.commit();
    }

    /**
     * Clears the whole account file, including any stored password, so every account getter then
     * returns "".
     */
    public static void cleareLoginUser(Context context) {
        SharedPreferences.Editor edit = getSharedPreferencesEditor(context, ACCOUNT_FILE_NAME);
        edit.clear();
        edit.commit();
    }

    /**
     * An empty string means no user has been saved or the account was cleared.
     */
    public static String getLoginUserId(Context context) {
        return getSharedPreferences(context, ACCOUNT_FILE_NAME).getString(ACCOUNT_USER_ID, "");
    }

    public static String getLoginUserName(Context context) {
        return getSharedPreferences(context, ACCOUNT_FILE_NAME).getString(ACCOUNT_USER_NAME, "");
    }

    public static String getLoginUserEmail(Context context) {
        return getSharedPreferences(context, ACCOUNT_FILE_NAME).getString(ACCOUNT_EMAIL, "");
    }

    public static String getLoginUserPhoneNum(Context context) {
        return getSharedPreferences(context, ACCOUNT_FILE_NAME).getString(ACCOUNT_PHONE_NUMBER, "");
    }

    public static void setUserName(Context context, String userName) {
        SharedPreferences.Editor edit = getSharedPreferencesEditor(context, ACCOUNT_FILE_NAME);
        edit.putString(ACCOUNT_USER_NAME, userName);
        edit.commit();
    }

    public static void setHeadUrl(Context context, String url) {
        SharedPreferences.Editor edit = getSharedPreferencesEditor(context, ACCOUNT_FILE_NAME);
        edit.putString(ACCOUNT_HEAD_IMG_URL, url);
        edit.commit();
    }

    public static void setDepartment(Context context, String department) {
        SharedPreferences.Editor edit = getSharedPreferencesEditor(context, ACCOUNT_FILE_NAME);
        edit.putString(ACCOUNT_SUBJECT, department);
        edit.commit();
    }

    public static void setEmail(Context context, String email) {
        SharedPreferences.Editor edit = getSharedPreferencesEditor(context, ACCOUNT_FILE_NAME);
        edit.putString(ACCOUNT_EMAIL, email);
        edit.commit();
    }

    /**
     * Null or empty arguments are skipped so that their stored values stay unchanged; for example,
     * changeUserInfo(ctx, "", "Dept", null) updates only the subject.
     */
    public static void changeUserInfo(Context context, String userName, String department, String email) {
        SharedPreferences.Editor edit = getSharedPreferencesEditor(context, ACCOUNT_FILE_NAME);
        if (!TextUtils.isEmpty(email))
            edit.putString(ACCOUNT_EMAIL, email);
        if (!TextUtils.isEmpty(department))
            edit.putString(ACCOUNT_SUBJECT, department);
        if (!TextUtils.isEmpty(userName))
            edit.putString(ACCOUNT_USER_NAME, userName);
        edit.commit();
    }

    public static LoginUser getLoginUser(Context context) {
        LoginUser user = new LoginUser();
        SharedPreferences sp = getSharedPreferences(context, ACCOUNT_FILE_NAME);
        user.Id = sp.getString(ACCOUNT_USER_ID, "");
        user.UserName = sp.getString(ACCOUNT_USER_NAME, "");
        // saveLogin removes this key, so after a saveLogin Password comes back as "".
        user.Password = sp.getString(ACCOUNT_PASSWORD, "");
        user.Email = sp.getString(ACCOUNT_EMAIL, "");
        user.PhoneNumber = sp.getString(ACCOUNT_PHONE_NUMBER, "");
        user.HeadUrl = sp.getString(ACCOUNT_HEAD_IMG_URL, "");
        user.Subject = sp.getString(ACCOUNT_SUBJECT, "");
        user.ExternalType = sp.getString(ACCOUNT_EXTERNAL_TYPE, "");
        return user;
    }

    public static void setUploadPopState(Context context, boolean isShow) {
        SharedPreferences.Editor edit = getSharedPreferencesEditor(context, CMT_CACHE_FILE_NAME);
        edit.putBoolean(CMT_CACHE_POP, isShow);
        edit.commit();
    }

    public static boolean getUploadPopState(Context context) {
        // Returns false when the flag was never set.
        return getSharedPreferences(context, CMT_CACHE_FILE_NAME).getBoolean(CMT_CACHE_POP, false);
    }

    /**
     * 判断是否是新版本启动
     */
    public static boolean getIsNewVersionStartGuideView(Context context) {
        SharedPreferences sp = getSharedPreferences(context, CMT_CACHE_FILE_NAME);
        // The key is the prefix plus the current version name: with version name "2.0", the key is
        // "cmt_guide_2.0". After an upgrade the key changes, so this returns false until the flag
        // is set for the new version.
        String name = CMT_GUIDE_SHOWED + Util.getSoftwareVersionName(context);
        return sp.getBoolean(name, false);
    }

    /**
     * 新版本启动项目修改
     */
    public static void setIsNewVersionStartGuideView(Context context) {
        SharedPreferences.Editor edit = getSharedPreferencesEditor(context, CMT_CACHE_FILE_NAME);
        String name = CMT_GUIDE_SHOWED + Util.getSoftwareVersionName(context);
        // Marks the guide as shown for the current version only; the keys of earlier versions stay
        // in the file.
        edit.putBoolean(name, true);
        edit.commit();
    }

    /**
     * 新版本启动项目修改
     */
    public static void setIsNewVersionStartGuideView(Context context, boolean is) {
        SharedPreferences.Editor edit = getSharedPreferencesEditor(context, CMT_CACHE_FILE_NAME);
        String name = CMT_GUIDE_SHOWED + Util.getSoftwareVersionName(context);
        // Uses the same per-version key, but lets the caller store false so the guide counts as
        // not shown again.
        edit.putBoolean(name, is);
        edit.commit();
    }

    /**
     * 将图片编辑主页引导页已经显示过的标志写入配置文件
     */
    public static void setIsShowImageEditGuide(Context context) {
        SharedPreferences.Editor edit = getSharedPreferencesEditor(context, CMT_CACHE_FILE_NAME);
        // Not tied to the version, unlike the start guide, so once set it stays set across
        // upgrades.
        edit.putBoolean(CMT_IMAGE_EDIT_GUIDE_SHOWED, true);
        edit.commit();
    }

    /**
     * 图片编辑主页的引导页是否已经显示过
     */
    public static boolean getIsShowImageEditGuide(Context context) {
        return getSharedPreferences(context, CMT_CACHE_FILE_NAME).getBoolean(CMT_IMAGE_EDIT_GUIDE_SHOWED, false);
    }

    /**
     * 将首页引导页已经显示过的标志写入配置文件
     */
    public static void setIsShowHomeGuide(Context context) {
        SharedPreferences.Editor edit = getSharedPreferencesEditor(context, CMT_CACHE_FILE_NAME);
        // Not tied to the version either; once written it stays true until the cmt_cache file is
        // cleared.
        edit.putBoolean(CMT_HOME_GUIDE_SHOWED, true);
        edit.commit();
    }

    /**
     * 首页引导页是否已经显示过
     */
    public static boolean getIsShowHomeGuide(Context context) {
        return getSharedPreferences(context, CMT_CACHE_FILE_NAME).getBoolean(CMT_HOME_GUIDE_SHOWED, false);
    }

    /**
     * 保存服务器地址
     */
    public static void saveDebug(Context context, String server) {
        SharedPreferences.Editor edit = getSharedPreferencesEditor(context, DEBUG_CACHE_FILE_NAME);
        // Stored as given, with no checks; getDebugServer returns "" until a value is saved.
        edit.putString(DEBUG_CACHE_SERVER, server);
        edit.commit();
    }

    public static String getDebugServer(Context context) {
        return getSharedPreferences(context, DEBUG_CACHE_FILE_NAME).getString(DEBUG_CACHE_SERVER, "");
    }

    /**
     * 保存是否显示语音设置
     */
    public static void saveDebugVoice(Context context, boolean isShow) {
        SharedPreferences.Editor edit = getSharedPreferencesEditor(context, DEBUG_CACHE_FILE_NAME);
        // Kept in the debug file, apart from the account and guide data, so cleareLoginUser leaves
        // it in place.
        edit.putBoolean(DEBUG_CACHE_ISSHOW_VOICESETTINGS, isShow);
        edit.commit();
    }

    /**
     * 获取是否显示语音设置
     */
    public static boolean getDebugVoice(Context context) {
        // Returns false when the flag was never saved.
        return getSharedPreferences(context, DEBUG_CACHE_FILE_NAME).getBoolean(DEBUG_CACHE_ISSHOW_VOICESETTINGS, false);
    }
}
