/*
 * Performs one-time setup from the app's package information and manifest meta-data and records
 * the results in static fields. a(Context) reads the version name and icon, then takes the
 * application key from meta-data entry SELRERIX_APPKEY or else from SelreRixManager.AppKey, and
 * accepts it only at exactly 24 characters. It also picks up two more ids and a package value from
 * meta-data, applies an IPv4 preference on API level 8, and sets its done flag only after every
 * step has passed. b(Context) returns the package value and re-reads the meta-data when the helper
 * check on the cached value returns true.
 */
package io.selrerix.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import io.selrerix.android.a.n;
import io.selrerix.android.core.b;
import io.selrerix.android.manager.SelreRixManager;

import java.util.concurrent.atomic.AtomicBoolean;

public final class a_2 {
   /**
    * These are meta-data key names; the values stored under them are read from the manifest bundle
    * below.
    */
   private static String g = "SELRERIX_CHANNEL";
   private static String h = "SELRERIX_APPKEY";
   private static String i = "SELRERIX_PKG";
   private static String j = "XIAOMI_APPKEY";
   private static String k = "XIAOMI_APPID";
   private static String r;
   private static int l;
   private static Context o;
   private static boolean s = false;

   public static String d = "";
   public static String a = "";
   public static String b_3 = "";

   private static final String e = "SELRERIX";
   private static String p;
   /**
    * Once this flag is set, later calls to a(Context) return true immediately.
    */
   private static AtomicBoolean f = new AtomicBoolean(false);
   private static String n_3;
   public static String c;
   private static String m;
   private static int q = 0;
   /**
    * Returns true when setup has succeeded, now or earlier. A failed check or any exception yields
    * false and leaves the flag clear, so a later call runs setup again.
    */
   public static boolean a(Context context) {
      if (f.get()) {
         return true;
      }
      try {
    	  if (b.h(context)) {
              return false;
          }
          n.a(e, "The Selrerix sdk version is 1.8.3");
          ApplicationInfo appInfo = d(context);

          if (appInfo == null) {
              n.b(e, "Failed to init due to null ApplicationInfo.");
              return false;
          }

          // Fills r with the version name cut to at most 30 characters, so a 35-character name
          // keeps only its first 30.
          c(context);
          Context appContext = context.getApplicationContext();
          String packageName = context.getPackageName();
          // An icon id of 0 is reported, but it does not stop setup.
          l = appInfo.icon;
          if (l == 0) {
              n.b(e, "Failed to get Application icon in AndroidManifest.xml");
          }

          PackageManager packageManager = context.getPackageManager();
          String appName = packageManager.getApplicationLabel(appInfo).toString();

          ApplicationInfo ai = null;
          Bundle bundle = null;

          try {
              // This second lookup asks for GET_META_DATA because the ApplicationInfo from
              // d(Context) was fetched with no flags and carries no meta-data bundle.
              ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
              if (ai != null) {
                  bundle = ai.metaData;
              }else {
                  n.b(e, "Failed to get ApplicationInfo in AndroidManifest.xml");
              }
          } catch (PackageManager.NameNotFoundException ex) {
              n.a(e, "Failed to get application info in AndroidManifest.xml", ex);
          }

          if (bundle != null) {
              d = bundle.getString(h);
              if (io.selrerix.android.a.a_2.a(d)) {
                  // The manifest value is tried first and SelreRixManager.AppKey second. The
                  // length check below applies to whichever one is used.
                  d = SelreRixManager.AppKey;
              }
              if (io.selrerix.android.a.a_2.a(d)) {
                  n.b(e, (new StringBuilder()).append(h).append(" - not defined in AndroidManifest.xml").toString());
                  return false;
              }else if (d.length() != 24) {
                  n.b(e, (new StringBuilder()).append("Invalid AppKey : ").append(d).append(", Please get your Appkey from portal!").toString());
                  return false;
              }else {
                  n.a(e, (new StringBuilder()).append("SelreRix AppKey - ").append(d).toString());
              }

              // The two extra ids are taken from meta-data only when both fields are still empty,
              // so values already placed in a and b_3 are kept.
              if (b_3.length() == 0 && a.length() == 0) {
                  b_3 = bundle.getString(k);
                  a = bundle.getString(j);
              }

              // p is stored whatever the helper check decides, and b(Context) later returns this
              // cached value.
              p = bundle.getString(i);
              if (io.selrerix.android.a.a_2.a(p)) {
                  n.b();
              }else{
                  n.a(e, "meta-data: SELRERIX_PKG - " + p);
              }
          }else {
              // Without a meta-data bundle, d keeps any earlier value, and SelreRixManager.AppKey
              // is the only other source.
              if (io.selrerix.android.a.a_2.a(d)) {
                  d = SelreRixManager.AppKey;
              }

              if (io.selrerix.android.a.a_2.a(d)) {
                  n.b(e, "NO meta-data defined in AndroidManifest.xml.");
                  return false;
              }else if (d.length() != 24) {
                  n.b(e, (new StringBuilder()).append("Invalid AppKey : ").append(d).append(", Please get your Appkey from portal!").toString());
                  return false;
              }else {
                  n.a(e, (new StringBuilder()).append("SelreRix AppKey - ").append(d).toString());
              }
          }

          // On API level 8 only, these two system properties make Java networking prefer IPv4 for
          // the rest of the process.
          if (android.os.Build.VERSION.SDK_INT == 8) {
              System.setProperty("java.net.preferIPv4Stack", "true");
              System.setProperty("java.net.preferIPv6Addresses", "false");
          }
          io.selrerix.android.a.a_2.h(context);
          f.set(true);
          return true;
      }catch (Exception ex) {
      }

      return false;
   }

   private static void c(Context context) {
      try {
         PackageManager packageManager = context.getPackageManager();
         PackageInfo pi = packageManager.getPackageInfo(context.getPackageName(), 0);
         int versionCode = pi.versionCode;
         r = pi.versionName;
         int n = 30;
         if (r.length() > n) {
            r = r.substring(0, n);
         }
      } catch (Exception ex) {
          n.a(e, "Failed to get versionCode or versionName in AndroidManifest.xml.");
      }

   }

   /**
    * Returns null when the package manager cannot find this package, and a(Context) then stops
    * with false.
    */
   private static ApplicationInfo d(Context context) {
      ApplicationInfo appInfo = null;

      try {
         PackageManager packageManager = context.getPackageManager();
         appInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
      } catch (PackageManager.NameNotFoundException ex) {
          n.b(e, "Failed to get Application info", ex);
      }

      return appInfo;
   }

   /**
    * Applies the same API level 8 property settings that a(Context) performs inline.
    */
   private static void a() {
      if (android.os.Build.VERSION.SDK_INT == 8) {
         System.setProperty("java.net.preferIPv4Stack", "true");
         System.setProperty("java.net.preferIPv6Addresses", "false");
      }

   }

   public static String b(Context context) {
      // When the helper check returns false, the cached p is returned unchanged without touching
      // the package manager.
      if (io.selrerix.android.a.a_2.a(p)){
          try {
              ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
              Bundle bundle = null;

              if (ai != null) {
                  bundle = ai.metaData;
              }else {
                  n.b(e, "Failed to get ApplicationInfo in AndroidManifest.xml");
              }

              if (bundle != null) {
                  p = bundle.getString(i);
                  // When the re-read value also makes the check return true, the method returns
                  // null, but p still holds the re-read value.
                  if (io.selrerix.android.a.a_2.a(p)) {
                      n.b();
                      return null;
                  }
                  return p;
              }
          }catch (PackageManager.NameNotFoundException ex) {
              n.a(e, "Failed to get application info in AndroidManifest.xml", ex);
          }

          // Reached when no meta-data bundle is available or when the package lookup threw
          // NameNotFoundException.
          return null;
      }

      return p;
   }
}
