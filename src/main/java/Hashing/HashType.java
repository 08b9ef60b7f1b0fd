package Hashing;

/**
 * Digests the writing thread can calculate over written sectors.
 */
public enum HashType
{
    MD5, SHA1, SHA256
}
