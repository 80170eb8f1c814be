/*
 * Lets an HttpCookie pass through Java serialization by writing its fields by hand, since both
 * cookie fields are transient. After reading, getCookie returns the rebuilt copy in place of the
 * original.
 */
package unnamed;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpCookie;

/**
 * 可序列化的Cookie包装类。
 * 
 */
public class SerializableCookie implements Serializable {

  /**
   * Set only by the constructor; on a deserialized instance it stays null and restoredCookie is
   * used.
   */
  private transient final HttpCookie cookie;
  private transient HttpCookie       restoredCookie;

  public SerializableCookie(HttpCookie cookie) {
    this.cookie = cookie;
  }

  public HttpCookie getCookie() {
    HttpCookie bestCookie = cookie;
    if (restoredCookie != null) {
      bestCookie = restoredCookie;
    }
    return bestCookie;
  }

  /**
   * The field order here is the stream format: readObject must read the same values, in the same
   * order and types.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    out.writeObject(cookie.getName());
    out.writeObject(cookie.getValue());
    out.writeObject(cookie.getComment());
    out.writeObject(cookie.getCommentURL());
    out.writeObject(cookie.getDomain());
    out.writeLong(cookie.getMaxAge());
    out.writeObject(cookie.getPath());
    out.writeObject(cookie.getPortlist());
    out.writeInt(cookie.getVersion());
    out.writeBoolean(cookie.getSecure());
    out.writeBoolean(cookie.getDiscard());
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    String name = (String) in.readObject();
    String value = (String) in.readObject();
    // Name and value go to the constructor; the other fields are applied through setters.
    restoredCookie = new HttpCookie(name, value);
    restoredCookie.setComment((String) in.readObject());
    restoredCookie.setCommentURL((String) in.readObject());
    restoredCookie.setDomain((String) in.readObject());
    restoredCookie.setMaxAge(in.readLong());
    restoredCookie.setPath((String) in.readObject());
    restoredCookie.setPortlist((String) in.readObject());
    restoredCookie.setVersion(in.readInt());
    restoredCookie.setSecure(in.readBoolean());
    restoredCookie.setDiscard(in.readBoolean());

  }
}
