/*
 * Serializable pair of integer coordinates, reachable through public fields or through getters and
 * setters.
 */
package unnamed;

import java.io.Serializable;

public class Point implements Serializable {
    public int x;
    public int y;

    public Point() {
    }

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }
}
