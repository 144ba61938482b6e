package rs.core.api;

import java.util.HashMap;

/**
 * Набор именованных значений (например, описание файла: Name, isFie)
 */
public class KeyStore extends HashMap<String, Object>
{
    private static final long serialVersionUID = 1L;
}
