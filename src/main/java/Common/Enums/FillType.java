package Common.Enums;

/**
 * How a pattern buffer is filled.
 */
public enum FillType
{
    Pattern
}
