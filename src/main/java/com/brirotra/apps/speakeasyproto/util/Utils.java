/*
 * Static helpers used across the app: default-locale number formatting, blank checks, hex MD5
 * hashing, starting activities and external links without propagating launch failures, and a
 * persistent device identifier. getUniqueId chains loadOrCreateUniqueId and md5. The raw id is
 * cached in a static field and in its own shared-preferences file, so the same hash returns for as
 * long as that stored value remains. The version getters ignore their context and return fixed
 * values. setEnabledRecursive walks a view tree, changing only text fields.
 */
package com.brirotra.apps.speakeasyproto.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.brirotra.apps.speakeasyproto.core.log.Logger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.UUID;

public class Utils {

    /**
     * Raw, unhashed id; null until the first load, then reused for the rest of the process.
     */
    private static String cachedDeviceId = null;

    /**
     * precision caps the fraction digits, and minimumFraction also pads to it. For example, 2.5 at
     * precision 2 gives "2.5" unpadded and "2.50" padded, with the locale's separator. At least
     * one integer digit keeps 0.5 as "0.5".
     */
    private static NumberFormat createNumberFormat(int precision, boolean minimumFraction) {
        NumberFormat format = NumberFormat.getInstance();
        if (format instanceof DecimalFormat) {
            final DecimalFormat dFormat = (DecimalFormat) format;
            dFormat.setMaximumFractionDigits(precision);
            dFormat.setMinimumFractionDigits(minimumFraction ? precision : 0);
            dFormat.setMinimumIntegerDigits(1);
        }
        return format;
    }

    public static int getVersionCode(Context context) {
        return 18;
    }

    public static String getVersionName(Context context) {
        return "1.3.5";
    }

    /**
     * Returns the configured locale's toString form, such as "en_US".
     */
    public static String getLocale(Context context) {
        return context.getResources().getConfiguration().locale.toString();
    }

    /**
     * fade starts the activity with scene-transition options. An IllegalArgumentException is
     * caught and ignored, so the activity just doesn't open.
     */
    public static void startActivitySafely(final Activity activity, final Intent intent, final boolean fade) {
        try {
            if (fade) {
                ActivityCompat.startActivity(activity, intent, ActivityOptionsCompat.makeSceneTransitionAnimation(activity).toBundle());
            } else {
                activity.startActivity(intent);
            }
        } catch (final IllegalArgumentException e) {
        }
    }

    public static String formatNumber(final double value, final int precision) {
        return createNumberFormat(precision, false).format(value);
    }

    public static String formatNumberWithFraction(final double value, final int precision) {
        return createNumberFormat(precision, true).format(value);
    }

    /**
     * Whitespace-only strings count as blank, so "  " gives false here and true from isBlank.
     */
    public static boolean isNotBlank(final String string) {
        return null != string && !"".equals(string.trim());
    }

    public static boolean isBlank(final String string) {
        return !isNotBlank(string);
    }

    public static String md5(final String string) {
        return saltedMd5(string, null);
    }

    /**
     * A non-blank salt is prepended before hashing, and a null input returns "". The bytes come
     * from the platform default charset.
     */
    public static String saltedMd5(final String string, final String salt) {
        String ret;
        if (string == null) {
            ret = "";
        } else {
            final StringBuffer hexString = new StringBuffer();
            try {
                final MessageDigest md = MessageDigest.getInstance("MD5");
                md.reset();

                md.update(((!Utils.isNotBlank(salt) ? "" : salt) + string).getBytes());
                final byte[] hash = md.digest();

                for (int i = 0; i < hash.length; i++) {
                    // Masking with 0xff maps the signed byte to 0..255. A single hex digit is
                    // padded, so 0x0a becomes "0a" and a full digest gives 32 characters.
                    final String hex = Integer.toHexString(0xff & hash[i]);
                    if (hex.length() == 1) {
                        hexString.append('0');
                    }
                    hexString.append(hex);
                }
            } catch (NoSuchAlgorithmException e) {
                // If MD5 is unavailable the buffer stays empty, so an empty string is returned.
                Logger.log(e, "Error generating Hash");
            }
            ret = hexString.toString();
        }

        return ret;
    }

    /**
     * Open an external link in the phone's browser or other application
     *
     * @param context App context to launch activity
     * @param link    Link to open
     */
    public static void openLink(Context context, String link) {
        openLinkWithFlags(context, link, 0);
    }

    public static void openLinkWithFlags(final Context context, final String link, final int flags) {
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(link));
            // Only a positive value is applied; 0, as openLink passes, leaves the intent's flags
            // untouched.
            if (flags > 0)
                intent.setFlags(flags);
            context.startActivity(intent);
        } catch (final ActivityNotFoundException e) {
            Logger.log("Open link failed!");
        }
    }

    /**
     * Tries the store app's market scheme first, then falls back to the web store page. If both
     * fail it only logs.
     */
    public static void openStore(final Context context) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
        } catch (ActivityNotFoundException anfe) {
            Logger.log("Store link failed");
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
            } catch (ActivityNotFoundException anfe2) {
                Logger.log("Web store link failed");
            }
        }
    }

    public static String getUniqueId(final Context context) {
        return md5(loadOrCreateUniqueId(context));
    }

    private static String loadOrCreateUniqueId(final Context context) {
        // The static cache is checked before preferences, so only the first call in a process
        // reads storage.
        if (Utils.isBlank(cachedDeviceId)) {
            final SharedPreferences sharedPreferences = context.getSharedPreferences("KEY_UNIQUE_ID", Context.MODE_PRIVATE);
            cachedDeviceId = sharedPreferences.getString("KEY_UNIQUE_ID", null);
            if (Utils.isBlank(cachedDeviceId)) {
                final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    // The telephony device id is tried first; a random UUID is used when there is
                    // no telephony service or the id comes back blank.
                    cachedDeviceId = tm.getDeviceId();
                }
                if (Utils.isBlank(cachedDeviceId)) {
                    // fallback to a random ID
                    cachedDeviceId = UUID.randomUUID().toString();
                }
                // commit writes synchronously, so the id is stored before it is returned and
                // hashed.
                sharedPreferences.edit().putString("KEY_UNIQUE_ID", cachedDeviceId).commit();
            }
        }

        return cachedDeviceId;
    }

    /**
     * Only EditText children are enabled or disabled. Nested groups are searched recursively, and
     * the root and other views keep their state.
     */
    public static void setEnabledRecursive(boolean enabled, ViewGroup root) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof EditText) {
                child.setEnabled(enabled);
            } else if (child instanceof ViewGroup) {
                setEnabledRecursive(enabled, (ViewGroup) child);
            }
        }
    }
}
