/*
 * Collects device and network details for one context. The constructor looks up the telephony,
 * window, connectivity and Wi-Fi services, then caches the device id and the current IP address.
 * Those two values reflect the moment of construction unless they are replaced through their
 * setters. getIpInfo must run after the connectivity and Wi-Fi managers are assigned, which is why
 * it is the constructor's last step. The other getters read the CPU file, the wlan0 address or the
 * display metrics afresh on each call.
 */
package com.alvavel.bpa.commonutils.others;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.alvavel.bpa.system.logs.MyLogger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class MobileUtil {
    private String ip;
    /**
     * Filled from getIMEI in the constructor.
     */
    private String deviceId;
    // 定义一个TelephoneManager对象
    private TelephonyManager tm = null;
    private WindowManager wm = null;

    private WifiManager wifiManager = null;
    private ConnectivityManager connectManager = null;
    /**
     * Model string read once, when the object is built.
     */
    private String mbltype = android.os.Build.MODEL;
    private Context context = null;

    /**
     * Reused by getResolution, which overwrites it on each call.
     */
    private DisplayMetrics dm;

    public MobileUtil(Context context) {
        this.context = context;
        dm = new DisplayMetrics();

        tm = (TelephonyManager) this.context
                .getSystemService(Context.TELEPHONY_SERVICE);

        deviceId = getIMEI();

        wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);

        connectManager = (ConnectivityManager) this.context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        ip = getIpInfo();
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * 本地ip地址
     *
     * @return
     */
    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    /**
     * On Wi-Fi, the int address holds the first octet in its lowest byte, so 0x0101A8C0 becomes
     * 192.168.1.1. Otherwise the method returns the first non-loopback address of any interface,
     * which may be IPv6. It returns null when no such address exists or the interfaces cannot be
     * listed.
     */
    private String getIpInfo() {
        String ip = null;

        NetworkInfo info = connectManager.getActiveNetworkInfo();
        if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
            WifiInfo wifiinfo = wifiManager.getConnectionInfo();
            int i = wifiinfo.getIpAddress();
            ip = (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "."
                    + ((i >> 16) & 0xFF) + "." + (i >> 24 & 0xFF);

        } else {

            try {
                for (Enumeration<NetworkInterface> en = NetworkInterface
                        .getNetworkInterfaces(); en.hasMoreElements(); ) {
                    NetworkInterface intf = en.nextElement();
                    for (Enumeration<InetAddress> enumIpAddr = intf
                            .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress()) {
                            ip = inetAddress.getHostAddress().toString();
                            return ip;
                        }
                    }
                }
            } catch (SocketException ex) {
                MyLogger.getLogger(MethodUtil.class.getName()).e(
                        "WifiPreference IpAddress:" + ex.toString());
            }
        }
        return ip;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * 设备型号
     *
     * @return
     */
    public String getMblModel() {
        return mbltype;
    }

    /**
     * @Description: 获取Cpu型号
     */
    public String getCpuInfo() {
        // Splits the first /proc/cpuinfo line on whitespace and joins the tokens from index 2
        // onward, each followed by a space, so "Processor : ARMv7 rev 1" gives "ARMv7 rev 1 ". The
        // third token of the second line goes into cpuInfo[1], but only cpuInfo[0] is returned. An
        // IOException yields an empty string.
        String str1 = "/proc/cpuinfo";
        String str2 = "";
        String[] cpuInfo = {"", ""};
        String[] arrayOfString;
        try {
            FileReader fr = new FileReader(str1);
            BufferedReader localBufferedReader = new BufferedReader(fr, 8192);
            str2 = localBufferedReader.readLine();
            arrayOfString = str2.split("\\s+");
            for (int i = 2; i < arrayOfString.length; i++) {
                cpuInfo[0] = cpuInfo[0] + arrayOfString[i] + " ";
            }
            str2 = localBufferedReader.readLine();
            arrayOfString = str2.split("\\s+");
            cpuInfo[1] += arrayOfString[2];
            localBufferedReader.close();
        } catch (IOException e) {
        }
        return cpuInfo[0];
    }

    /**
     * 获取MAC地址
     *
     * @return
     */
    public String getMacAddress() {
        // Runs cat on the wlan0 address file and returns its first output line, trimmed. Returns
        // null if there is no output or the command fails; the process is destroyed in both cases.
        String str = "";
        String macSerial = null;
        Process pp = null;
        try {
            pp = Runtime.getRuntime().exec(
                    "cat /sys/class/net/wlan0/address ");
            InputStreamReader ir = new InputStreamReader(pp.getInputStream());
            LineNumberReader input = new LineNumberReader(ir);

            for (; null != str; ) {
                str = input.readLine();
                if (str != null) {
                    macSerial = str.trim();// 去空格
                    break;
                }
            }
            input.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (pp != null) {
                pp.destroy();
            }
        }
        return macSerial;
    }

    /**
     * 获取IMEI
     *
     * @return
     */
    public String getIMEI() {
        // Returns the value stored under the Settings.Secure.ANDROID_ID key, looked up through
        // Settings.System.
        return android.provider.Settings.System.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * 获取分辨率
     *
     * @return
     */
    public String getResolution() {

        // Result is width*height in pixels, for example 1080*1920.
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels + "*" + dm.heightPixels;
    }

    public int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getWidth();
    }

    public int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getHeight();
    }

    /**
     * Falls back to 1 when any exception occurs while reading the metrics.
     */
    public float getScreenDensity(Context context) {
        float fDensity = 1;
        try {
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wm = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(dm);
            fDensity = dm.density;
        } catch (Exception e) {
            return 1;
        }
        return fDensity;
    }
}
