/*
 * Mutable section and row pair; both start at 0, and the row also carries the negative header and
 * footer markers.
 */
package net.zenretia.communication.out;

/**
 * SectionRowAdapter中一行的位置：section及其中的row，row为-2表示HEADER，-3表示FOOTER。
 */
public class IndexPath {

    private int section;

    private int row;

    public int getSection() {
        return section;
    }

    public void setSection(int section) {
        this.section = section;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }
}
