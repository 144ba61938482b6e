package rs.core.api;

import android.util.Log;

/**
 * Журнал RS:Core: все сообщения уходят в android.util.Log под одним тегом
 */
public class RSCoreLog
{
    public static final String TAG = "RSCore";

    public static void d(String message)
    {
        Log.d(TAG, message);
    }

    public static void d(String message, Throwable t)
    {
        Log.d(TAG, message, t);
    }

    public static void i(String message)
    {
        Log.i(TAG, message);
    }

    public static void i(String message, Throwable t)
    {
        Log.i(TAG, message, t);
    }

    public static void e(String message)
    {
        Log.e(TAG, message);
    }

    public static void e(String message, Throwable t)
    {
        Log.e(TAG, message, t);
    }
}
