package unnamed;

/**
 * 开关类
 */
public class SwitchState {

    /**
     * ON value
     */
    public static final byte ON = 1;

    /**
     * OFF value
     */
    public static final byte OFF = 0;

}
