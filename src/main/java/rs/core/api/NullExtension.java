package rs.core.api;

/**
 * Собственное расширение RS:Core, представляющее саму программу в списке расширений
 */
public class NullExtension extends CoreExtension
{
    public NullExtension()
    {
        super();
        initialize();
    }
}
