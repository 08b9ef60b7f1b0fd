package DalmeTix.Enums;

/**
 * Task file registers: ir0 to ir7 are the offsets from the base port, irAlt is the alternate status / device control port.
 */
public enum IDERegister
{
    ir0, ir1, ir2, ir3, ir4, ir5, ir6, ir7, irAlt
}
