/*
 * Sends JPush tag operations under sequence numbers chosen by the caller, and turns each result
 * the SDK reports back into EventBus events. handleAction stores the bean in setActionCache before
 * calling the SDK. onTagOperatorResult then looks up the sequence, removes it and picks the events
 * by the stored action, so both calls must reach the same instance, which the lazily created
 * singleton provides. The check-tag, alias and mobile-number callbacks only log.
 */
package com.evsatro.jpush;

import android.content.Context;
import android.util.SparseArray;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.JPushMessage;

import com.selsaro.FoodBeverage.MessageEvent;

import org.greenrobot.eventbus.EventBus;

import java.util.Set;

/**
 * 处理极光推送的标签操作，并把结果以 MessageEvent 发到 EventBus：
 * 设置标签（2）的结果发 "subscribeCallback"（给网页）和 "reconnectComplete"（给推送设置页），
 * 清除标签（4）的结果发 "subscribeCallback"，查询全部标签（5）的结果发 "setPushState"。
 */
public class TagAliasOperatorHelper {
    private static final String TAG = "JIGUANG-TagAliasHelper";
    public static final int ACTION_SET = 2;
    public static final int ACTION_CLEAN = 4;
    public static final int ACTION_GET = 5;

    private static TagAliasOperatorHelper mInstance;
    /** 按 sequence 记住每次操作，结果回来时据此判断是哪种操作 */
    private final SparseArray<TagAliasBean> setActionCache = new SparseArray<>();

    /**
     * Describes one request; this class reads only action and tags, and reads tags only for
     * ACTION_SET.
     */
    public static class TagAliasBean {
        public int action;
        public Set<String> tags;
        public boolean isAliasAction;
    }

    /**
     * Synchronized so two threads calling it first at the same moment cannot create two instances,
     * each with its own cache.
     */
    public static synchronized TagAliasOperatorHelper getInstance() {
        if (mInstance == null) {
            mInstance = new TagAliasOperatorHelper();
        }
        return mInstance;
    }

    public void handleAction(Context context, int sequence, TagAliasBean tagAliasBean) {
        // Cached before the SDK call so that even a fast result finds its bean; a reused sequence
        // replaces the earlier bean.
        setActionCache.put(sequence, tagAliasBean);
        switch (tagAliasBean.action) {
            case ACTION_SET:
                JPushInterface.setTags(context, sequence, tagAliasBean.tags);
                break;
            case ACTION_CLEAN:
                JPushInterface.cleanTags(context, sequence);
                break;
            case ACTION_GET:
                JPushInterface.getAllTags(context, sequence);
                break;
            default:
                // An unknown action never reaches the SDK, so its cache entry is dropped at once.
                setActionCache.remove(sequence);
                Logger.w(TAG, "unsupported action " + tagAliasBean.action);
                break;
        }
    }

    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
        int sequence = jPushMessage.getSequence();
        TagAliasBean bean = setActionCache.get(sequence);
        // Removed at once so each sequence is answered one time; a second result for the same
        // sequence is logged and ignored.
        setActionCache.remove(sequence);
        if (bean == null) {
            Logger.w(TAG, "no action cached for sequence " + sequence);
            return;
        }
        // Only error code 0 counts as success; any other code, such as 1, gives success false, and
        // the log shows the code instead of the tags.
        boolean success = jPushMessage.getErrorCode() == 0;
        // String.valueOf turns a null tag set into the text null instead of throwing.
        String tags = String.valueOf(jPushMessage.getTags());
        Logger.i(TAG, "action " + bean.action + (success ? " succeeded, tags " : " failed, error ")
                + (success ? tags : jPushMessage.getErrorCode()));
        EventBus bus = EventBus.getDefault();
        switch (bean.action) {
            case ACTION_SET:
                // The two events carry the same fields and differ only in action, so separate
                // subscribers can each filter for their own one.
                bus.post(new MessageEvent("subscribeCallback", jPushMessage.getErrorCode(), success, tags, "setTags"));
                bus.post(new MessageEvent("reconnectComplete", jPushMessage.getErrorCode(), success, tags, "setTags"));
                break;
            case ACTION_CLEAN:
                bus.post(new MessageEvent("subscribeCallback", jPushMessage.getErrorCode(), success, tags, "cleanTags"));
                break;
            case ACTION_GET:
                bus.post(new MessageEvent("setPushState", jPushMessage.getErrorCode(), success, tags, "getAllTags"));
                break;
            default:
                break;
        }
    }

    public void onCheckTagOperatorResult(Context context, JPushMessage jPushMessage) {
        Logger.i(TAG, "check tag result " + jPushMessage);
    }

    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
        Logger.i(TAG, "alias result " + jPushMessage);
    }

    public void onMobileNumberOperatorResult(Context context, JPushMessage jPushMessage) {
        Logger.i(TAG, "mobile number result " + jPushMessage);
    }
}
