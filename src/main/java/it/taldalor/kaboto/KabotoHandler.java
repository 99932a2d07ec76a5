/*
 * Sends device-scoped requests to a JSON endpoint and hands the parsed reply back through a
 * caller's callback. Each public action (login, bind, unbind, auth, googlepay) builds a parameter
 * map, pairs it with a fresh response object of the matching type, and passes both to a
 * DownloadJSON through startDownload. Every map starts from getDefaultParams, which adds the
 * action name, the context "device", the package name and version, the platform and the device
 * identifier. The action-specific builders then add their own keys. Results reach the caller only
 * through the KabotoEvents callback, never as a return value.
 */
package it.taldalor.kaboto;

import android.content.Context;
import android.content.pm.PackageManager;

import it.taldalor.downloader.jsondownloader.DownloadJSON;
import it.taldalor.downloader.jsondownloader.inferfaces.IParser;
import it.taldalor.kaboto.response.KabotoAuth;
import it.taldalor.kaboto.response.KabotoBind;
import it.taldalor.kaboto.response.KabotoEvents;
import it.taldalor.kaboto.response.KabotoLogin;
import it.taldalor.kaboto.response.KabotoPurchase;
import it.taldalor.utility.UUIDHandler;
import it.taldalor.utility.Utility;

import java.util.HashMap;

public class KabotoHandler {

    private static final String TAG = KabotoHandler.class.getSimpleName();

    /**
     * The act argument goes only to DownloadJSON. The "act" entry in the request map is fixed to
     * "login" by getParamsLogin, so the two values are independent.
     */
    public static void login(Context mContext, String act, KabotoEvents<KabotoLogin> kabotoLoginEvents) {
        DownloadJSON d = new DownloadJSON(mContext, act, getParamsLogin(mContext), new KabotoLogin());
        KabotoHandler.startDownload(d, kabotoLoginEvents);
    }

    public static void bind(Context mContext, String act, KabotoEvents<KabotoBind> kabotoBindEvents, String username, String password) {
        DownloadJSON d = new DownloadJSON(mContext, act, getParamsBind(mContext, username, password), new KabotoBind());
        KabotoHandler.startDownload(d, kabotoBindEvents);
    }

    public static void unbind(Context mContext, String act, KabotoEvents<KabotoBind> kabotoUnBindEvents) {
        DownloadJSON d = new DownloadJSON(mContext, act, getParamsUnBind(mContext), new KabotoBind());
        KabotoHandler.startDownload(d, kabotoUnBindEvents);
    }

    public static void auth(Context mContext, String act, KabotoEvents<KabotoAuth> kabotoAuthEvents, String n, String e, String i) {
        DownloadJSON d = new DownloadJSON(mContext, act, getParamsAuth(mContext, n, e, i), new KabotoAuth());
        KabotoHandler.startDownload(d, kabotoAuthEvents);
    }

    /**
     * restore is sent as the text "true" or "false" under the "restore" key.
     */
    public static void googlepay(Context mContext, String act, KabotoEvents<KabotoPurchase> kabotoPayEvents, String productid, String signature, String signed_data, boolean restore) {
        DownloadJSON d = new DownloadJSON(mContext, act,
                getParamsBuy(mContext, productid, signature, signed_data, restore), new KabotoPurchase());
        KabotoHandler.startDownload(d, kabotoPayEvents);
    }

    /**
     * Sets the download's parser callback and then starts the download, so the callback is in
     * place before start runs. kbtEvents is a raw type, so responseOK receives whatever object the
     * parser produced, with no type check here. parseError's connection flag is dropped, and
     * responseKO gets no detail.
     */
    public static void startDownload(DownloadJSON d, final KabotoEvents kbtEvents) {
        d.setiParser(new IParser() {
            @Override
            public void parseCompleted(Object obj) {
                kbtEvents.responseOK(obj);
            }

            @Override
            public void parseError(boolean connection) {
                kbtEvents.responseKO();
            }
        });
        d.start();
    }

    public static HashMap<String, String> getParamsLogin(Context mContext) {
        return getParamsDevice(mContext, "login");
    }

    public static HashMap<String, String> getParamsAuth(Context mContext, String n, String e, String i) {
        HashMap<String, String> params = getParamsDevice(mContext, "auth");
        params.put("n", n);
        params.put("e", e);
        params.put("i", i);

        return params;
    }

    public static HashMap<String, String> getParamsUnBind(Context mContext) {
        return getParamsDevice(mContext, "unbind");
    }

    public static HashMap<String, String> getParamsBind(Context mContext, String username, String password) {
        HashMap<String, String> params = getParamsDevice(mContext, "bind");

        params.put("username", username);
        params.put("password", password);

        return params;
    }

    /**
     * Unlike the other builders, this one calls getDefaultParams directly with the action
     * "googlepayment". It then adds the purchase fields plus a control code and a hash tied to
     * this device and product.
     */
    public static HashMap<String, String> getParamsBuy(Context mContext, String productid, String signature, String signed_data, boolean restore) {
        HashMap<String, String> params = getDefaultParams(mContext, "googlepayment", "device");

        // The control code is the MD5 of the current time in milliseconds as decimal text, so each
        // call yields a new value. The hash is the MD5 of the device identifier, product id,
        // control code and a fixed trailing literal, joined with colons. For example, identifier
        // "d1" and product "p1" give MD5("d1:p1:" + cntrlcd + ":" + literal).
        String cntrlcd = Utility.MD5(String.valueOf(System.currentTimeMillis()));
        String hash = Utility.MD5(UUIDHandler.getIdentifier(mContext) + ":" + productid + ":" + cntrlcd + ":" + "secret");

        params.put("productid", productid);
        params.put("signed_data", signed_data);
        params.put("signature", signature);
        params.put("cntrlcd", cntrlcd);
        params.put("hash", hash);
        params.put("restore", String.valueOf(restore));

        return params;
    }

    private static HashMap<String, String> getParamsDevice(Context mContext, String act) {
        HashMap<String, String> params = getDefaultParams(mContext, act, "device");

        return params;
    }

    /**
     * If the package lookup fails, the exception is only printed. The map is then returned with
     * just "act" and "ctx", because every other key is put after getPackageInfo.
     */
    private static HashMap<String, String> getDefaultParams(Context mContext, String act, String ctx) {
        HashMap<String, String> params = new HashMap<>();

        params.put("act", act);
        params.put("ctx", ctx);

        try {
            String appid = mContext.getPackageName();
            String appv = mContext.getPackageManager().getPackageInfo(appid, 0).versionName;

            params.put("appid", appid);
            params.put("appv", appv);
            params.put("devicetype", "android");
            params.put("deviceid", UUIDHandler.getIdentifier(mContext));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return params;
    }

}
