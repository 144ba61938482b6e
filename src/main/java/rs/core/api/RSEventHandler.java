package rs.core.api;

import rs.core.hw.HWDevice;

/**
 * Обработчик событий устройств (сканер, клавиатура, NFC, файлы)
 */
public interface RSEventHandler
{
    /**
     * Событие от устройства
     * @param source Устройство-источник
     * @param data Данные события
     */
    void onEvent(HWDevice source, Object data);

    /**
     * Ожидание события от устройства истекло
     * @param source Устройство-источник
     */
    void onTimeout(HWDevice source);
}
