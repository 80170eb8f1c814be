/*
 * Base holder for SectionRowAdapter rows; resourceId lets recycled views be matched to their
 * layout.
 */
package net.zenretia.communication.out;

public class SectionRowViewHolder {

    /**
     * 位置
     */
    public int position;

    /**
     * 资源识别ID
     */
    public int resourceId;

    /**
     * 识别唯一性字符串
     */
    public String identifier;
}
