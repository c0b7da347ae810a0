/*
 * Exposes the beacon SDK's JBCPManager as static methods that return plain ints or strings.
 * Initialization passes the context, app id and token to getManager, and every later call goes
 * through the no-argument getManager. The scan, credential, event and log calls return 0 on
 * success or the caught exception's code. The listener setters return nothing and catch nothing.
 */
package galdelia.jp.co.jmas.unitypluginandroidbeacapp;

import android.content.Context;

import com.galdelia.FireEventListener;
import com.galdelia.JBCPException;
import com.galdelia.JBCPManager;
import com.galdelia.JBCPRuntimeException;
import com.galdelia.ShouldUpdateEventsListener;
import com.galdelia.UpdateEventsListener;

public class androidGaldeliaBinding {

    /**
     * 初期化
     * @param appId
     * @param token
     * @return
     */
    public static int initializeGaldelia(Context context, String appId, String token){
        try {
            // The fourth argument is passed as null, and a JBCPException is turned into its error
            // code instead of being thrown.
            JBCPManager.getManager(context, appId, token, null);
        } catch (JBCPException e) {
            return e.getCode();
        }
        return 0;
    }

    /**
     * 停止
     * @return
     */
    public static int stopScan(){
        try {
            JBCPManager.getManager().stopScan();
        } catch (JBCPException e) {
            return e.getCode();
        }
        return 0;
    }

    /**
     * スキャン開始
     * @return
     */
    public static int startScan(){
        try {
            JBCPManager.getManager().startScan();
        } catch (JBCPException e) {
            return e.getCode();
        }
        return 0;
    }

    /**
     * クリア
     * @return
     */
    public static int clearActivationData(){
        try {
            // Passing true to refreshCredentials is how this wrapper clears the stored activation
            // data.
            JBCPManager.getManager().refreshCredentials(true);
        } catch (JBCPException e) {
            return e.getCode();
        }

        return 0;
    }

    /**
     * イベント更新
     * @return
     */
    public static int startUpdateEvents(){
        try {
            // Only JBCPRuntimeException is caught here, unlike the JBCPException caught by the
            // scan and log methods.
            JBCPManager.getManager().startUpdateEvents();
        } catch (JBCPRuntimeException e) {
            return e.getCode();
        }

        return 0;
    }

    /**
     * カスタムログの送信
     * @param customLog
     * @return
     */
    public static int sendCustomLog(String customLog){
        try {
            // The log text is passed on unchanged, and a JBCPException yields its code.
            JBCPManager.getManager().customLog(customLog);
        } catch (JBCPException e) {
            return e.getCode();
        }

        return 0;
    }

    /**
     * 付加情報設定
     * @param addtionalLog
     * @return
     */
    public static int setAdditionalLog(String addtionalLog){
        try{
            JBCPManager.getManager().setAdditonalLog(addtionalLog);
        } catch (JBCPException e) {
            return e.getCode();
        }

        return 0;
    }

    /**
     * FireEventListenerの設定
     * @param fireEventListener
     */
    public static void setFireEventListener(FireEventListener fireEventListener) {
        // There is no try block, so an exception from the manager propagates to the caller.
        JBCPManager.getManager().setFireEventListener(fireEventListener);
    }

    /**
     * UpdateEventsListenerの設定
     * @param updateEventsListener
     */
    public static void setUpdateEventsListener(UpdateEventsListener updateEventsListener) {
        JBCPManager.getManager().setUpdateEventsListener(updateEventsListener);
    }

    /**
     * ShouldUpdateEventsListenerの設定
     * @param shouldUpdateEventsListener
     */
    public static void setShouldUpdateEventsListener(ShouldUpdateEventsListener shouldUpdateEventsListener) {
        JBCPManager.getManager().setShouldUpdateEventsListener(shouldUpdateEventsListener);
    }

    /**
     * デバイスIDの取得
     * @return
     */
    public static String getDeviceId(){
        try {
            // On failure the error code is returned as a decimal string, so the caller gets a
            // string either way and must tell a code from an identifier itself.
            return JBCPManager.getManager().getDeviceIdentifier();
        } catch (JBCPRuntimeException e) {
            return String.valueOf(e.getCode());
        }
    }
}
