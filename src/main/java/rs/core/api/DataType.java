package rs.core.api;

/**
 * Тип параметра настроек расширения (CoreExtension.Config)
 */
public enum DataType
{
    bool,
    decimal,
    string,
    link,
    reference,
    keycode
}
