/*
 * Provides the SDK's logging front end: one lazily created shared instance sends leveled messages
 * to a Transsion ObjectLogUtils logger, plus a separate static network logger. Callers use the v,
 * d, i, w and e shortcuts, which all pass through logWithThrowable. That method applies the level
 * threshold, prefixes non-empty tags and picks the logger method for the level. Any exception
 * thrown while logging is swallowed.
 */
package com.cloud.tupdate.utils;

import android.text.TextUtils;

import com.transsion.core.CoreUtil;
import com.transsion.core.log.ObjectLogUtils;

public class AdLogUtil {
    public static final String TAG = "update";
    /**
     * Separate logger with its own global tag, used only by netLog at info level; it skips the
     * level threshold and tag prefixing of the instance methods.
     */
    public static ObjectLogUtils NET_LOG = new ObjectLogUtils.Builder()
            .setGlobalTag("UPDATE_N")
            .setLogHeadSwitch(false)
            .setBorderSwitch(false)
            .create();

    public static void netLog(String msg) {
        NET_LOG.i(msg);
    }


    /**
     * Prefix added to non-empty tags in logWithThrowable, so tag "net" is logged as
     * "UPDATE_S_net".
     */
    private final String globalTag = "UPDATE_S";

    public String getGlobalTag() {
        return globalTag;
    }

    private final ObjectLogUtils logUtils;

    /**
     * Threshold compared in shouldLog; since it equals VERBOSE, the lowest constant, every defined
     * level passes.
     */
    private final int mLoggingLevel = VERBOSE;

    private static AdLogUtil adLogUtil = null;

    public static final int VERBOSE = 2;
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;
    /**
     * WTF passes the threshold, but no switch case in logWithThrowable handles it, so a call at
     * this level writes nothing.
     */
    public static final int WTF = 8;
    public static final int JSON = 9;

    public AdLogUtil() {

        logUtils = new ObjectLogUtils.Builder()
                .setGlobalTag("UPDATE")
                .setLogSwitch(true)//表示是否输出debug级别以上的日志
                .setBorderSwitch(false)
                .create();
        logUtils.setInvokeLayer(3);
    }

    /**
     * @param isDebug 表示是否输出debug以上的日志
     */
    public void setLogSwitch(boolean isDebug) {
        logUtils.getBuilder().setLogSwitch(isDebug);
    }

    /**
     * The static method is itself synchronized on the class, so the inner check runs under the
     * same lock; every caller gets the single shared instance.
     */
    public synchronized static AdLogUtil Log() {
        if (adLogUtil == null) {
            synchronized (AdLogUtil.class) {
                if (adLogUtil == null) {
                    adLogUtil = new AdLogUtil();
                }
            }
        }
        return adLogUtil;
    }

    private boolean shouldLog(int logLevel) {
        return logLevel >= mLoggingLevel;
    }

    public void log(int logLevel, String tag, String msg) {
        logWithThrowable(logLevel, tag, msg, null);
    }

    /**
     * Levels without a case write nothing, the JSON case ignores t, and any exception from the
     * logger is caught and dropped so logging never disturbs the caller.
     */
    public void logWithThrowable(int logLevel, String tag, String msg, Throwable t) {
        try {
            if (shouldLog(logLevel)) {
                if (!TextUtils.isEmpty(tag)) {
                    tag = getGlobalTag() + "_" + tag;
                }
                switch (logLevel) {
                    case VERBOSE:
                        if (t != null) {
                            logUtils.v(tag, msg, t);
                        } else {
                            logUtils.v(tag, msg);
                        }
                        break;
                    case DEBUG:
                        if (t != null) {
                            logUtils.d(tag, msg, t);
                        } else {
                            logUtils.d(tag, msg);
                        }
                        break;
                    case INFO:
                        if (t != null) {
                            logUtils.i(tag, msg, t);
                        } else {
                            logUtils.i(tag, msg);
                        }
                        break;
                    case WARN:
                        if (t != null) {
                            logUtils.w(tag, msg, t);
                        } else {
                            logUtils.w(tag, msg);
                        }
                        break;
                    case ERROR:
                        if (t != null) {
                            logUtils.e(tag, msg, t);
                        } else {
                            logUtils.e(tag, msg);
                        }
                        break;
                    case JSON:
                        logUtils.json(tag, msg);
                        break;
                }
            }
        } catch (Exception e) {

        }
    }

    public void v(String tag, String msg) {
        log(VERBOSE, tag, msg);
    }

    public void v(String tag, String msg, Throwable t) {
        logWithThrowable(VERBOSE, tag, msg, t);
    }

    public void d(String tag, String msg) {
        log(DEBUG, tag, msg);
    }

    /**
     * Resolves a string resource through the core context; this lookup runs before the try block,
     * so an unknown id throws to the caller.
     */
    public void d(String tag, int id) {
        String msg = CoreUtil.getContext().getString(id);
        log(DEBUG, tag, msg);
    }

    public void d(String tag, String msg, Throwable t) {
        logWithThrowable(DEBUG, tag, msg, t);
    }

    public void i(String tag, String msg) {
        log(INFO, tag, msg);
    }

    public void i(String tag, String msg, Throwable t) {
        logWithThrowable(INFO, tag, msg, t);
    }

    public void w(String tag, String msg) {
        log(WARN, tag, msg);
    }

    public void w(String tag, String msg, Throwable t) {
        logWithThrowable(WARN, tag, msg, t);
    }

    /**
     * The empty tag skips prefixing, and the message is framed by six asterisks on each side, so
     * "fail" becomes "******fail******".
     */
    public void e(String msg) {
        msg = "******" + msg + "******";
        log(ERROR, "", msg);
    }

    public void e(String tag, String msg) {
        msg = "******" + msg + "******";
        log(ERROR, tag, msg);
    }

    public void e(String tag, String msg, Throwable t) {
        msg = "******" + msg + "******";
        logWithThrowable(ERROR, tag, msg, t);
    }
}
