package rs.core.api;

import android.content.Context;
import android.content.Intent;

/**
 * Получатель широковещательных сообщений расширения (см. CoreExtension#registerMessageReceiver)
 */
public interface RSMessageReceiver
{
    void onReceive(Context context, Intent intent);
}
