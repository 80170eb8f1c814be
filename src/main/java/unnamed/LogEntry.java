/*
 * Serializable record of one log message. AppLogger fills in the number, tag, message, time text
 * and date, and toString gives the line written to the day file.
 */
package unnamed;

import java.io.Serializable;
import java.util.Date;

public class LogEntry implements Serializable {

    /**
     * AppLogger never sets this, so entries it creates keep level 0 and carry their level in
     * number.
     */
    private int level;

    private int number;

    private String tag;

    private String message;

    private String timeText;

    /**
     * The raw time AppLogger uses to pick the day file; timeText is its preformatted form.
     */
    private Date date;

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTimeText() {
        return timeText;
    }

    public void setTimeText(String timeText) {
        this.timeText = timeText;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Date getDate() {
        return date;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(timeText);
        sb.append(" ");
        sb.append(tag);
        sb.append(" ");
        sb.append(message);
        sb.append("\n");
        return sb.toString();
    }
}
