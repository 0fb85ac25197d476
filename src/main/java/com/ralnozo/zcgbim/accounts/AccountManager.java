/*
 * Holds the signed-in user in one static UserInfo shared across the app and mirrors it to the
 * private "accounts" preferences file. loadAccount fills it from disk on a new launch. saveAccount
 * writes it back, and clearAccount blanks every stored key and resets the in-memory object.
 * Throughout, a non-empty user ID is the test for being logged in. Every method prints and
 * swallows exceptions, so a failed read or write is invisible to callers.
 */
package com.ralnozo.zcgbim.accounts;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ralnozo.zcgbim.accounts.model.UserInfo;

public class AccountManager {
    
    /**
     * Starts as an empty UserInfo rather than null, so getCurrentAccount and isLoggedIn can be
     * called before loadAccount has run.
     */
    private static UserInfo currentAccount = new UserInfo();
    public static UserInfo getCurrentAccount() {
        return currentAccount;
    }
    /**
     * Callers must pass a non-null UserInfo, because isLoggedIn dereferences this field without a
     * check.
     */
    public static void setCurrentAccount(UserInfo userInfo) {
        currentAccount = userInfo;
    }
    
    /**
     * 清除账号
     */
    public static void clearAccount(Context context) {
        try {
            // The key names must match saveAccount and loadAccount exactly; the keys are
            // overwritten with empty strings and zero instead of being removed, and loadAccount
            // then finds an empty ID and restores nothing.
            SharedPreferences shp = context.getSharedPreferences("accounts", Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = shp.edit();
            editor.putString("ID", "");
            editor.putInt("gender", 0);
            editor.putString("nickName", "");
            editor.putString("remark", "");
            editor.putString("headImg", "");
            editor.putString("signature", "");
            editor.putString("loginName", "");
            editor.putString("Token", "");
            editor.putString("socketToken", "");
            editor.putString("pcid", "");
            editor.putString("pcUnitName", "");
            editor.putString("pzid", "");
            editor.putString("pzUnitName", "");
            // commit writes synchronously, so the cleared values are on disk before the in-memory
            // account is replaced.
            editor.commit();
            // Resetting memory as well makes isLoggedIn return false straight away, without
            // another load.
            setCurrentAccount(new UserInfo());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * 将用户信息保存到磁盘
     */
    public static void saveAccount(Context context) {
        try {
            // Writes nothing while the user ID is empty, so an empty account never overwrites what
            // is stored.
            if (isLoggedIn()) {
                SharedPreferences shp = context.getSharedPreferences("accounts", Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = shp.edit();
                editor.putInt("gender", currentAccount.getGender());
                editor.putString("ID", currentAccount.getUserId());
                editor.putString("nickName", currentAccount.getNickname());
                editor.putString("remark", currentAccount.getRemark());
                editor.putString("headImg", currentAccount.getHeadImg());
                editor.putString("signature", currentAccount.getSignature());
                editor.putString("loginName", currentAccount.getAccount());
                editor.putString("Token", currentAccount.getToken());
                editor.putString("socketToken", currentAccount.getSocketToken());
                editor.putString("pcid", currentAccount.getPcid());
                editor.putString("pcUnitName", currentAccount.getPcUnitName());
                editor.putString("pzid", currentAccount.getPzid());
                editor.putString("pzUnitName", currentAccount.getPzUnitName());
                editor.commit();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 再次进入时，从磁盘加载用户信息
     */
    public static void loadAccount(Context context) {
        try {
            SharedPreferences shp = context.getSharedPreferences("accounts", Activity.MODE_PRIVATE);
            String ID = shp.getString("ID", "");
            String nickName = shp.getString("nickName", "");
            String remark = shp.getString("remark", "");
            String headImg = shp.getString("headImg", "");
            String signature = shp.getString("signature", "");
            String loginName = shp.getString("loginName", "");
            String Token = shp.getString("Token", "");
            String socketToken = shp.getString("socketToken", "");
            int gender = shp.getInt("gender", 0);
            String pcid = shp.getString("pcid", "");
            String pcUnitName = shp.getString("pcUnitName", "");
            String pzid = shp.getString("pzid", "");
            String pzUnitName = shp.getString("pzUnitName", "");
            // Restores only when a stored ID exists; otherwise currentAccount keeps its previous
            // value, such as the initial empty UserInfo, and isLoggedIn stays false.
            if (!TextUtils.isEmpty(ID)) {
                UserInfo acc = new UserInfo();
                acc.setGender(gender);
                acc.setHeadImg(headImg);
                acc.setUserId(ID);
                acc.setNickname(nickName);
                acc.setRemark(remark);
                acc.setSignature(signature);
                acc.setAccount(loginName);
                acc.setToken(Token);
                acc.setSocketToken(socketToken);
                acc.setPcid(pcid);
                acc.setPcUnitName(pcUnitName);
                acc.setPzid(pzid);
                acc.setPzUnitName(pzUnitName);
                setCurrentAccount(acc);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 判断当前是否已经登录了
     */
    public static Boolean isLoggedIn() {
        // TextUtils.isEmpty treats null and "" alike, so both an unset ID and a cleared one count
        // as logged out.
        if (TextUtils.isEmpty(currentAccount.getUserId())) {
            return false;
        } else {
            return true;
        }
    }
}
