/*
 * Stand-in for the JPush push client (cn.jpush.android.api.JPushInterface), which no registry
 * serves. No push server is reached: the device's registration id and tags are kept in local
 * preferences, and each tag operation's result is delivered as a JPushMessage to the app's
 * JPushMessageReceiver through a broadcast.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class JPushInterface {
    /** The action of the broadcast that carries results to the app's JPushMessageReceiver. */
    public static final String ACTION_RECEIVE_MESSAGE = "cn.jpush.android.intent.RECEIVE_MESSAGE";
    private static final String PREFS = "jpush_stand_in";
    private static boolean debugMode;
    private static boolean connected;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static String getRegistrationID(Context context) {
        return prefs(context).getString("registration_id", "");
    }

    public static boolean getConnectionState(Context context) {
        return connected;
    }

    public static void setTags(Context context, int sequence, Set<String> tags) {
        prefs(context).edit().putStringSet("tags", new HashSet<>(tags)).apply();
        deliverTags(context, sequence, tags);
    }

    public static void cleanTags(Context context, int sequence) {
        prefs(context).edit().remove("tags").apply();
        deliverTags(context, sequence, new HashSet<String>());
    }

    public static void getAllTags(Context context, int sequence) {
        deliverTags(context, sequence, prefs(context).getStringSet("tags", new HashSet<String>()));
    }

    /** Called by JPushUPSManager.registerToken: gives the device its id and connects it. */
    public static String register(Context context) {
        String id = getRegistrationID(context);
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 19);
            prefs(context).edit().putString("registration_id", id).apply();
        }
        connected = true;
        Intent registered = intent(context, "register");
        registered.putExtra("registration_id", id);
        context.sendBroadcast(registered);
        Intent connection = intent(context, "connected");
        connection.putExtra("connected", true);
        context.sendBroadcast(connection);
        return id;
    }

    private static void deliverTags(Context context, int sequence, Set<String> tags) {
        Intent result = intent(context, "tag");
        result.putExtra("sequence", sequence);
        // Tag operations need a connection, as the real client's do (error 6011 is its "not
        // connected" code).
        result.putExtra("error_code", connected ? 0 : 6011);
        result.putExtra("tags", tags.toArray(new String[0]));
        context.sendBroadcast(result);
    }

    private static Intent intent(Context context, String type) {
        if (debugMode) {
            Log.d("JPushInterface", "deliver " + type);
        }
        Intent intent = new Intent(ACTION_RECEIVE_MESSAGE);
        intent.setPackage(context.getPackageName());
        intent.putExtra("type", type);
        return intent;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
