package unnamed;

/**
 * 货品状态
 */
public enum GoodsStatus {
    /**
     * 是否有货
     */
    HAS_GOODS,/*有货品*/
    /**
     * Only two states exist, and there is no unknown value.
     */
    DO_NOT_HAVE_GOODS,/*无货品*/

}
