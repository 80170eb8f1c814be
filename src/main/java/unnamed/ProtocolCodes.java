/*
 * Serial protocol command codes as byte constants named after their signed decimal values. Java
 * bytes are signed, so the negative ones stand for bytes of 0x80 and above; for example, -128 is
 * 0x80.
 */
package unnamed;

/**
 * 串口协议命令码
 */
public class ProtocolCodes {

    public static final byte CODE_NEG_128 = -128;

    public static final byte CODE_NEG_127 = -127;

    public static final byte CODE_NEG_118 = -118;

    public static final byte CODE_NEG_112 = -112;

    public static final byte CODE_NEG_102 = -102;

    public static final byte CODE_NEG_101 = -101;

    public static final byte CODE_17 = 17;

    public static final byte CODE_0 = 0;

    public static final byte CODE_16 = 16;

    public static final byte CODE_51 = 51;

}
