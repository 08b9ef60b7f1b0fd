package dalmetix.Enums;

/**
 * The kind of port a channel is wired to.
 */
public enum PortCommutation
{
    IDE, SATA
}
