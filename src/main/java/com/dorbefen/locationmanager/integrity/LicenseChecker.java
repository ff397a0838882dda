/*
 * Decides whether the host app holds a valid licence by hashing its package name with a salt and
 * comparing the result with a key read from the app's manifest meta-data. isLicensed runs
 * checkLicense only while checkDone is false and keeps the outcome in three static flags.
 * checkLicense picks the salt by probing for classes, reads the key, then tries the full package
 * name, and after that the name with a known last segment removed. Failures are logged as a boxed
 * message and posted to the main thread through ErrorNotifier. A debuggable build always counts as
 * licensed.
 */
package com.dorbefen.locationmanager.integrity;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.ErrorNotifier;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

public class LicenseChecker
 {
    private static final String alphaText         = Application.decodeString("");
    private static final String betaText         = Application.decodeString("");
    private static final String gammaText         = Application.decodeString("");
    private static final String deltaText  = Application.decodeString("");
    private static final String epsilonText         = Application.decodeString("");
    private static final String zetaText = Application.decodeString("");
    private static final String etaText                 = Application.decodeString("");
    private static final String thetaText       = Application.decodeString("");
    private static final String iotaText       = Application.decodeString("");
    private static final String kappaText       = Application.decodeString("");
    private static final String lambdaText       = Application.decodeString("");
    private static final String muText           = Application.decodeString("");
    private static final String nuText  = Application.decodeString("");
    private static final String xiText        = Application.decodeString("");
    private static final String omicronText        = Application.decodeString("");
    private static final String piText            = Application.decodeString("");
    private static final String rhoText            = Application.decodeString("");
    private static final String sigmaText           = Application.decodeString("");
    private static final String tauText = Application.decodeString("");
    /**
     * Seven trailing package segments; when the package name ends in one of them, checkLicense
     * also accepts a key computed for the name without it.
     */
    private static final List<String> knownPackageSuffixes = Arrays.asList(Application.decodeString(""),
            Application.decodeString(""),
            Application.decodeString(""), Application.decodeString(""),
            Application.decodeString(""), Application.decodeString(""), Application.decodeString(""));

    /**
     * Set by markChecked before the key comparison and cleared again on failure unless the build
     * is debuggable, so a failing release build repeats the whole check on every isLicensed call.
     */
    private static boolean checkDone = false;
    /**
     * Set only by readLicenseKey when a key string is present and never cleared, so it stays true
     * for the life of the process once a key was read.
     */
    private static boolean licenseFound = false;
    private static boolean licenseValid = false;

     private static Handler mainHandler;
    /**
     * Lazily creates one Handler on the main looper and reuses it for every later post.
     */
    public static Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    // Метод для объединения элементов списка в строку
    private static String join(List<String> parts, String separator) {
        // The separator goes only between elements: [x, y, z] gives x+sep+y+sep+z, and an empty
        // list gives an empty string.
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String s : parts) {
            if (first) {
                first = false;
            } else {
                sb.append(separator);
            }
            sb.append(s);
        }
        return sb.toString();
    }

    public static void verify(Context context) {
        isLicensed(context);
    }

    // True while the licence check fails
    public static boolean isTampered(Context context) {
        return !isLicensed(context);
    }

    // Пишет ошибку в лог и показывает её в главном потоке
    private static void reportError(final Context context, String title, String body) {
        // Builds one boxed log block: a header with the title and package name, the body row, an
        // extra row only for debuggable builds, then a closing piece.
        StringBuffer errorBuffer = new StringBuffer();
        String pkg = context.getPackageName();
        errorBuffer.append(TSLog.header(title + Application.decodeString("") + pkg));
        errorBuffer.append(TSLog.boxRow(body));
        if (isDebuggable(context)) {
            errorBuffer.append(TSLog.boxRow(Application.decodeString("")));
        }
        errorBuffer.append(Application.decodeString(""));
        Log.e(Application.decodeString(""), errorBuffer.toString());

        // Posting lets reportError be called from any thread while ErrorNotifier runs on the main
        // thread.
        getMainHandler().post(new ErrorNotifier(context, title, body));
    }

    // Проверяет существование класса по имени
    private static boolean classExists(String className) {
        try {
            // Only ClassNotFoundException is caught, so other linkage errors raised while loading
            // propagate to the caller.
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    // Сравнивает хэш строки из salt и base с ожидаемым значением
    private static boolean matchesDigest(String base, String salt, String targetHash) {
        // The salt comes first, then the candidate name between fixed pieces; checkLicense calls
        // this for the full package name and possibly once more for the shortened one.
        String combined = salt + Application.decodeString("") + base + Application.decodeString("") + Application.decodeString("");
        byte[] digestBytes = computeDigest(combined);
        if (digestBytes != null) {
            // The format width is twice the digest length, e.g. 32 bytes gives 64, and signum 1
            // makes BigInteger treat the bytes as unsigned so the value is never negative.
            String formattedHash = String.format(Application.decodeString("") + digestBytes.length * 2 + Application.decodeString(""), new BigInteger(1, digestBytes));
            return formattedHash.equalsIgnoreCase(targetHash);
        }
        // A null digest from computeDigest makes the match fail.
        return false;
    }

    // Проверяет первый набор классов
    private static boolean hasFirstToolSet() {
        return classExists(Application.decodeString("")) || classExists(Application.decodeString(""));
    }

    public static boolean isLicensed(Context context) {
        if (!checkDone) {
            // After checkLicense, checkDone stays true unless a non-debuggable build failed, in
            // which case the next call runs the check again.
            licenseValid = checkLicense(context);
        }
        // true в дебаге либо если проверка выполнена, ключ найден и прошёл проверку
        return isDebuggable(context) || (checkDone && licenseValid && licenseFound);
    }

    // Вычисляет хэш через рефлексию
    private static byte[] computeDigest(String input) {
        try {
            // Loads a class by name, looks up a static factory taking a string and an instance
            // method taking byte[], then invokes both; passing clazz as the receiver works because
            // a static method ignores it.
            Class<?> clazz = Class.forName(Application.decodeString(""));
            Method getInstance = clazz.getMethod(Application.decodeString(""), String.class);
            Method digestMethod = clazz.getMethod(Application.decodeString(""), byte[].class);
            Object instance = getInstance.invoke(clazz, Application.decodeString(""));
            // The input is encoded with a named charset before hashing; any failure, from a
            // missing class to an unknown charset, is logged and turns into null.
            return (byte[]) (digestMethod.invoke(instance, input.getBytes(Application.decodeString(""))));
        } catch (ClassNotFoundException e) {
            Log.e(Application.decodeString(""), Application.decodeString("") + e.getMessage());
        } catch (NoSuchMethodException e) {
            Log.e(Application.decodeString(""), Application.decodeString("") + e.getMessage());
        } catch (IllegalAccessException e) {
            Log.e(Application.decodeString(""), Application.decodeString("") + e.getMessage());
        } catch (InvocationTargetException e) {
            Log.e(Application.decodeString(""), Application.decodeString("") + e.getMessage());
        } catch (Exception e) {
            Log.e(Application.decodeString(""), Application.decodeString("") + e.getMessage());
        }
        return null;
    }

    // Проверяет второй набор классов
    private static boolean hasSecondToolSet() {
        return classExists(Application.decodeString("")) || classExists(Application.decodeString(""));
    }

    // Проверяет флаг приложения, найденный через рефлексию
    private static boolean isDebuggable(Context context) {
        String myPackage = context.getPackageName();
        try {
            // Flags come from this app's own ApplicationInfo; the mask bit comes from a static int
            // field of ApplicationInfo looked up by name.
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(myPackage, 0);
            try {
                Field flagField = ApplicationInfo.class.getDeclaredField(Application.decodeString(""));
                flagField.getInt(flagField);
                // getInt ignores its argument for a static field, so passing the Field itself
                // still returns the constant; any nonzero overlap with appInfo.flags means
                // debuggable.
                return (appInfo.flags & flagField.getInt(flagField)) != 0;
            } catch (NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // A missing package, missing field or access failure all count as not debuggable.
        return false;
    }

    // Проверяет третий набор классов
    private static boolean hasThirdToolSet() {
        return classExists(Application.decodeString("")) || classExists(Application.decodeString(""));
    }

    // Главный метод проверки лицензии
    private static boolean checkLicense(Context context) {
        String salt;
        // Probes run in the order first, third, second, fourth and the first hit decides the salt;
        // if none is present a default salt is used.
        if (hasFirstToolSet()) {
            salt = Application.decodeString("");
        } else if (hasThirdToolSet()) {
            salt = Application.decodeString("");
        } else if (hasSecondToolSet()) {
            salt = Application.decodeString("");
        } else if (hasFourthToolSet()) {
            salt = Application.decodeString("");
        } else {
            salt = Application.decodeString("");
        }
        String pkgName = context.getPackageName();
        // readLicenseKey also sets licenseFound as a side effect when a key exists.
        String licenseHash = readLicenseKey(context);
        boolean debugFlag = isDebuggable(context);
        // checkDone is set before comparing so a success leaves it true; both failure paths below
        // reset it for non-debuggable builds.
        markChecked();
        if (licenseHash == null) {
            reportError(context, Application.decodeString(""), Application.decodeString(""));
            if (!debugFlag) checkDone = false;
            return false;
        }
        try {
            // Пробуем сравнить полное имя пакета сразу
            if (matchesDigest(pkgName, salt, licenseHash)) {
                return true;
            }
            // Если не подошло, пробуем сравнить с пакетом без суффикса из списка
            String[] parts = pkgName.split(Application.decodeString(""));
            String lastPart = parts[parts.length - 1];
            // With z in knownPackageSuffixes, the copy drops the last segment and [x, y] is
            // rejoined, so one key can cover a package with and without that suffix.
            if (knownPackageSuffixes.contains(lastPart)) {
                List<String> partsWithout = Arrays.asList(Arrays.copyOf(parts, parts.length - 1));
                String without = join(partsWithout, Application.decodeString(""));
                if (matchesDigest(without, salt, licenseHash)) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Any exception during comparison falls through to the mismatch report below instead
            // of escaping.
            Log.e(Application.decodeString(""), TSLog.error(Application.decodeString("") + e.getMessage()));
        }
        // The report body includes the key that failed to match.
        reportError(context, Application.decodeString(""), Application.decodeString("")+licenseHash);
        if (!debugFlag) checkDone = false;
        return false;
    }

    // Читает ключ из meta-data приложения
    private static String readLicenseKey(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            if (meta == null) {
                return null;
            }
            String licenseKey = null;
            // The first meta-data key takes precedence and the second is read only when the first
            // is absent; getString yields null for a non-string value, which counts as no key.
            if (meta.containsKey(Application.decodeString(""))) {
                licenseKey = meta.getString(Application.decodeString(""));
            } else if (meta.containsKey(Application.decodeString(""))) {
                licenseKey = meta.getString(Application.decodeString(""));
            }
            if (licenseKey == null) {
                return null;
            }
            licenseFound = true;
            return licenseKey;

        } catch (PackageManager.NameNotFoundException e) {
            // A missing own package is reported and treated like an absent key.
            reportError(context, Application.decodeString(""), e.getMessage());
            return null;
        }
    }

    // Проверяет четвертый набор классов
    private static boolean hasFourthToolSet() {
        // Unlike the other probes this checks a single class.
        return classExists(Application.decodeString(""));
    }

    // Отмечает, что проверка выполнена
    private static void markChecked() {
        checkDone = true;
    }
}
