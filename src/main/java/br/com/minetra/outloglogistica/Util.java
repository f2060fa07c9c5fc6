/*
 * Utility methods give a per-device identifier string and the minutes elapsed since a given HH:mm
 * time. getIMEI picks its source by Android version, and getDif converts both clock times to
 * minutes of the day through HourToMinutes before subtracting.
 */
package br.com.minetra.outloglogistica;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Util {
    public Util() {
    }

    /**
     * The result is the Settings.Secure ANDROID_ID on Android Q and later; on earlier versions it
     * is always an empty string.
     */
    public String getIMEI(Context mContext) {
        TelephonyManager telephonyManager = null;
        String imei = "";
        int boardDigit= 0;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            imei = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

            // Build field digits are computed but not part of the returned id
            boardDigit = Build.BOARD.length()%10;
            int brandDigit = Build.BRAND.length()%10;
            int deviceDigit = Build.DEVICE.length()%10;
            int displayDigit = Build.DISPLAY.length()%10;
            int hostDigit = Build.HOST.length()%10;
            int idDigit = Build.ID.length()%10;
            int manufacturerDigit = Build.MANUFACTURER.length()%10;
            int modelDigit = Build.MODEL.length()%10;
            int productDigit = Build.PRODUCT.length()%10;
            int tagsDigit = Build.TAGS.length()%10;
            int typeDigit = Build.TYPE.length()%10;
            int userDigit = Build.USER.length()%10;
        } else {
            telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.READ_PHONE_STATE);
            imei = "";
        }

        return imei;
    }

    /**
     * Subtraction ignores midnight, so a time of "23:50" read at "00:10" gives 10 - 1430 = -1420.
     */
    public int getDif(String sHora){
        String currentTime = new SimpleDateFormat("HH:mm").format(new Date());
        int minutosAtuais = HourToMinutes(currentTime);
        int minutosSinalizacao = HourToMinutes(sHora);
        return (minutosAtuais - minutosSinalizacao);
    }

    private int HourToMinutes(String hora){
        int minutos = 0;
        // Strings shorter than five characters count as minute 0.
        if(hora.length() < 5){
            return minutos;
        }
        // Expects "HH:mm": "09:45" gives 9*60 + 45 = 585; non-digits make parseInt throw
        // NumberFormatException.
        minutos = Integer.parseInt(hora.substring(0,2))*60 + Integer.parseInt(hora.substring(3));
        return minutos;
    }

}
