/*
 * Application subclass that, at start-up, copies a dex jar out of the assets, installs a loader
 * for it as the parent of the app's class loader, and then publishes itself and a preference store
 * through static fields. Other code builds server URLs through makeUrl, which reads the server
 * address from that preference store, so onCreate must have finished before any URL is built.
 * Requests take their base form fields from send_map and their HTTP factory from
 * clientHttpRequestFactory. The network checks ask ConnectivityManager about Wi-Fi and mobile
 * data, and they report a failed lookup as no connection.
 */
package net.lorvito.guide.apps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import net.lorvito.guide.R;

import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;

public class RecApp extends MultiDexApplication {

    /**
     * These are static so code without a Context can reach them; instance and preference are set
     * only in onCreate.
     */
    public static String topic;
    public static String verify_code;
    public static RecPreference preference;
    public static RecApp instance;

    public static String wx_id;
    public static String wx_img;
    public static String wx_name;



    @Override
    public void onCreate() {
        super.onCreate();
        // Multidex 사용시 설정.
        MultiDex.install(this);

        // This runs before instance and preference are set, so it must not use them. A failed copy
        // or loader set-up throws and halts application start-up.
        dexTool("extlib-dex.jar");
        instance = this;

        // serviceUrl reads the server address from this store, so every makeUrl call depends on
        // this line having run.
        preference = new RecPreference(getApplicationContext(), Constents.APP_INFO);



    }
    public String serviceUrl(){

        String s_addr = (String) preference.get(Constents.SERVER_ADDRESS);

        StringBuilder url = new StringBuilder();
        url.append(getResources().getString(R.string.app_protocol))
                .append("://").append(s_addr).append("/");
        url.append(getResources().getString(R.string.app_service)).append("/");
        url.append(getResources().getString(R.string.app_service_app)).append("/");
        return url.toString();
    }
    /**
     * Appends request to the base URL, then one "/{name}" segment per name, in the URI template
     * form that RestTemplate expands when sending. For example, makeUrl("list","id","page") gives
     * base + "list/{id}/{page}"; with no names the result is base + request.
     */
    public static String makeUrl(String request,String... varibles){
        String result = instance.serviceUrl()+request;
        for (int i = 0; i < varibles.length; i++) {
            result +="/{"+varibles[i]+"}";
        }

        return result;
    }
    /**
     * Each call returns a new mutable map already holding the partner field, so callers can add
     * their own fields without affecting other requests.
     */
    public Map send_map(){
        Map map = new HashMap();
        map.put("partner", "net.lorvito.guide");
        return map;
    }

    // 망취득 테스트 로직
    public void versionCheck() {
        // SDK_INT above 11 means API 12 or later. permitAll lifts StrictMode's ban on network
        // access, but only for the thread that calls this.
        if(android.os.Build.VERSION.SDK_INT > 11) {
            //thread에서 네트워킹 허용
            StrictMode.ThreadPolicy policy =
                    new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
    }

    /**
     * Each call builds a new factory with a 20000 ms (20 s) connect timeout; no read timeout is
     * set here.
     */
    public static ClientHttpRequestFactory clientHttpRequestFactory(){

        HttpComponentsClientHttpRequestFactory factory = new HttpComponentsClientHttpRequestFactory();
        factory.setConnectTimeout(20000);

        return factory;
    }
    public static boolean isNetworkState(Context context){

        // Returns true when Wi-Fi or mobile data is both available and connected. The mobile check
        // goes through instance, so onCreate must have run first.
        return IsWifiAvailable(context)|| instance.Is3GAvailable(context);
    }


    public static boolean IsWifiAvailable(Context context){


        ConnectivityManager  m_NetConnectMgr = null;
        m_NetConnectMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo               nInfo = null;
        boolean bConnect;

        // Every failure path gives false: a missing ConnectivityManager, a null NetworkInfo (which
        // throws inside the try), or any other exception.
        if(m_NetConnectMgr != null)
        {
            try{
                nInfo = m_NetConnectMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if(nInfo.isAvailable() && nInfo.isConnected())
                    bConnect = true;
                else
                    bConnect = false;
            }
            catch (Exception e)
            {
                bConnect = false;

            }


        }
        else
        {
            bConnect = false;
        }
        return bConnect;
    }
    /**
     * Runs the same check as IsWifiAvailable, but for TYPE_MOBILE networks.
     */
    private boolean Is3GAvailable(Context context){
        ConnectivityManager  m_NetConnectMgr = null;
        m_NetConnectMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo               nInfo = null;
        boolean bConnect;

        if(m_NetConnectMgr != null)
        {
            try{
                nInfo = m_NetConnectMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if(nInfo.isAvailable() && nInfo.isConnected())
                    bConnect = true;
                else
                    bConnect = false;
            }
            catch (Exception e)
            {
                bConnect = false;

            }


        }
        else
        {
            bConnect = false;
        }
        return bConnect;

    }
    // dex 동적 로드
    @SuppressLint("NewApi")
    private void dexTool(String dexJar){

        // Files go under dlibs in the app's private files directory. mkdir does nothing if the
        // directory already exists, and the jar is copied over again on every start.
        File dexDir = new File(getFilesDir(), "dlibs");

        dexDir.mkdir();
        File dexFile = new File(dexDir,dexJar);
        // DexClassLoader writes the optimized form of the jar into opt, so this directory must
        // exist before the loader is built.
        File dexOpt = new File(dexDir, "opt");
        dexOpt.mkdir();

        try {
            InputStream ins = getAssets().open(dexJar);
            FileOutputStream fos = new FileOutputStream(dexFile);
            int l;
            byte[] buf = new byte[4096];
            while((l = ins.read(buf)) != -1) {
                fos.write(buf, 0, l);
            }
            fos.close();
            ins.close();
        } catch(Exception e) {
            // Any failure while copying stops start-up, because the loader below would have no
            // usable jar.
            throw new RuntimeException(e);
        }



        ClassLoader cl = getClassLoader();
        String nativeLibraryDir = null;
        ApplicationInfo ai = getApplicationInfo();

        // ApplicationInfo.nativeLibraryDir exists only from API 9, which is why the lint
        // suppression is there. On older devices the lib path under the data directory is built by
        // hand.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            nativeLibraryDir = ai.nativeLibraryDir;
        } else {
            nativeLibraryDir = "/data/data/" + ai.packageName + "/lib/";
        }
        // The new loader takes the app loader's own parent as its parent, so it sits between the
        // two. If it delegated back to the app loader, lookups would loop once it became that
        // loader's parent.
        DexClassLoader dcl = new DexClassLoader(dexFile.getAbsolutePath(), dexOpt.getAbsolutePath(),
                nativeLibraryDir, cl.getParent());
        try {
            // Making it the app loader's parent means that, under parent-first delegation, classes
            // in the jar win over same-named classes in the app's own dex. Where ClassLoader has no
            // "parent" field (Java 12 and later hide it) the app's loader stays as it is; any other
            // reflection failure here stops startup.
            Field f = ClassLoader.class.getDeclaredField("parent");
            f.setAccessible(true);
            //new parent classloader설정
            f.set(cl, dcl);
        } catch(NoSuchFieldException e) {
            Log.w("RecApp", "ClassLoader has no parent field; extlib-dex.jar is not made its parent", e);
        } catch(Exception e) {
            throw new RuntimeException(e);
        }


    }
}
