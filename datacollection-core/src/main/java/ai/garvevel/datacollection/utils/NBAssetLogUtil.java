/*
 * Static logging helper over android.util.Log. Calls are dropped unless SHOW_LOG is on, and long
 * messages are cut into chunks that fit one entry. Each chunk is prefixed with "collection:" and
 * the calling thread, class, method and line. The level field chooses which of the e, w, d and i
 * branches in printLog are enabled. An optional LogIntercept sees every printed chunk without its
 * prefix. All state lives in public static fields shared by every caller.
 */
package ai.garvevel.datacollection.utils;

import android.util.Log;

public class NBAssetLogUtil {
    /**
     * False by default, so nothing is logged until setShowLog(true) is called.
     */
    public static boolean SHOW_LOG;
    /**
     * 'v' enables every branch in printLog; each other letter enables only its own branch.
     */
    public static char level = 'v';
    public static void setShowLog(boolean show){
        SHOW_LOG = show;
    }
    /**
     * Upper bound for one entry including the caller prefix; log subtracts the prefix length from
     * it to get the chunk size.
     */
    public static final int MAX_LOG_LENGTH = 4000;
    /**
     * A single shared buffer that buildLogMessage clears and refills on each call, one thread at a
     * time.
     */
    public static StringBuffer logBuffer = new StringBuffer();

    public static void w(String tag, Object msg) {
        w(tag, msg, null);
    }

    public static void w(String tag, Object object, Exception e) {
        log(tag, object, e, 'w');
    }

    public static void e(String tag, Object msg) {
        e(tag, msg, null);
    }

    public static void e(String tag, Object object, Exception e) {
        log(tag, object, e, 'e');
    }

    public static void e(String tag, Exception e) {
        e(tag, "", e);
    }

    public static void d(String tag, Object object) {
        d(tag, object, null);
    }

    public static void d(String tag, Object object, Exception e) {
        log(tag, object, e, 'd');
    }

    public static void i(String tag, Object object) {
        i(tag, object, null);
    }

    public static void i(String tag, Object object, Exception e) {
        log(tag, object, e, 'i');
    }

    public static void v(String tag, Object object) {
        v(tag, object, null);
    }

    public static void v(String tag, Object object, Exception e) {
        log(tag, object, e, 'v');
    }

    public static LogIntercept logIntercept;
    public static void setIntercept(LogIntercept intercept) {
        logIntercept = intercept;
    }

    /**
     * Main log function
     * @param tag tag
     * @param object content object
     * @param e exception
     * @param privateLogLevel log level
     */
    public static void log(String tag, Object object, Exception e, char privateLogLevel) {
        // A null message returns before any output, even when an exception is passed; e(tag, ex)
        // avoids this by passing "".
        if (object == null) {
            return;
        }
        if (!SHOW_LOG) {
            return;
        }
        // The built text includes the exception and its stack frames and only decides whether and
        // where to split. The chunks are cut from object.toString(), and the exception goes to Log
        // separately with each chunk.
        String logMessage = buildLogMessage(object.toString(), e);
        int length = logMessage.length();
        int callerInfoLen = 0;
        if (getCallerInfo() != null) {
            callerInfoLen = getCallerInfo().length();
        }
        // Chunk size; e.g. a 120-character caller prefix gives 4000 - 120 = 3880.
        int subStringLength = MAX_LOG_LENGTH - callerInfoLen;
        int contentLength = object.toString().length();
        if (length < subStringLength) {
            printLog(tag, object.toString(), e, privateLogLevel);
        } else {
            // For a 9000-character message, no exception and chunk size 3880, i takes 0, 3880 and
            // 7760, printing [0,3880), [3880,7760) and [7760,9000). When a stack trace makes the
            // built text longer than the message, the contentLength check skips starts past the
            // message end.
            for (int i = 0; i < length; i = i + subStringLength) {
                int countToIndex = Math.min(length - i, subStringLength);
                int newIndex = i + countToIndex;
                if (contentLength > i) {
                    printLog(tag, object.toString().substring(i, Math.min(newIndex, contentLength)), e, privateLogLevel);
                }

            }
        }

    }

    /**
     * Synchronized on the class because logBuffer is shared. The result is copied out by toString
     * before the lock is released, so later calls cannot alter it.
     */
    public static synchronized String buildLogMessage(String msg, Exception exception) {
        logBuffer.setLength(0);
        logBuffer.append(msg);
        if(null != exception) {
            // After the exception's own toString, stack frames follow one per line in the usual
            // "at" form.
            logBuffer.append("\r\n").append(exception.toString());
            StackTraceElement[] stackTraceElements = exception.getStackTrace();
            if(null != stackTraceElements && stackTraceElements.length > 0) {
                for (StackTraceElement element : stackTraceElements) {
                    logBuffer.append("\n\tat " + element);
                }
            }
        }

        return logBuffer.toString();
    }

    public static void printLog(String tag, String msg, Exception e, char privateLogLevel) {
        // Each flag is true for its own letter or for 'v'.
        boolean info = 'i' == level || 'v' == level;
        boolean debug = 'd' == level || 'v' == level;
        boolean warn = 'w' == level || 'v' == level;
        boolean error = 'e' == level || 'v' == level;

        // A message whose level is not enabled, or whose char is not e, w, d or i, reaches the
        // last branch and is written with Log.v.
        if ('e' == privateLogLevel && error) {
            Log.e(tag, prefixMessage(msg), e);
        } else if ('w' == privateLogLevel && warn) {
            Log.w(tag, prefixMessage(msg), e);
        } else if ('d' == privateLogLevel && debug) {
            Log.d(tag, prefixMessage(msg), e);
        } else if ('i' == privateLogLevel && info) {
            Log.i(tag, prefixMessage(msg), e);
        } else {
            Log.v(tag, prefixMessage(msg), e);
        }
        // Copied to a local so that a concurrent setIntercept(null) between the check and the call
        // cannot cause a NullPointerException.
        LogIntercept intercept = logIntercept;
        if (intercept != null) {
            // Receives the chunk without the caller prefix, whichever Log branch was taken.
            intercept.onLog(tag, msg);
        }
    }

    public static String prefixMessage(String msg) {
        String className = getCallerInfo();
        if (className != null) {
            // Produces entries such as "collection:[main(2): Foo.bar():42] - text".
            msg = className + " - " + msg;
        }
        return "collection:" + msg;
    }

    public static String getCallerInfo() {
        // Walks the stack from the innermost frame. It skips native frames and any frame whose
        // class name contains java.lang.Thread or NBAssetLogUtil, and formats the first remaining
        // frame, which is the code that called the logger. The fallback text is returned when no
        // frame qualifies.
        StackTraceElement[] callStack = Thread.currentThread().getStackTrace();

        if (callStack == null) {
            return "[FunctionName]";
        }

        for (StackTraceElement stackTraceElement : callStack) {
            if (stackTraceElement != null && !stackTraceElement.isNativeMethod()) {
                String stackClassName = stackTraceElement.getClassName();
                if (stackClassName.contains(Thread.class.getName()) ||
                        stackClassName.contains(NBAssetLogUtil.class.getSimpleName())) {
                    continue;
                }
                String threadName = Thread.currentThread().getName();
                long threadId = Thread.currentThread().getId();

                return '[' + threadName + '(' + threadId + "): " + stackClassName + "." +
                        stackTraceElement.getMethodName() + "():" + stackTraceElement.getLineNumber() + ']';
            }
        }
        return "[FunctionName]";
    }

    /**
     * Set through setIntercept; onLog runs synchronously on the logging thread after each chunk is
     * written to Log.
     */
    public interface LogIntercept {
        void onLog(String tag, String msg);
    }
}
