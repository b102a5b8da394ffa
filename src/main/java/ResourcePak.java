import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * A pak is a folder of resources in the jar, such as /oe.pak/menu.png: an entry is read by its name
 * under the pak's path.
 */
public final class ResourcePak {
  private final String path;

  public ResourcePak(String path, boolean flag) {
    this.path = path;
  }

  public InputStream open(String name) throws IOException {
    InputStream in = getClass().getResourceAsStream(path + name);
    if (in == null) throw new IOException(path + name);
    return in;
  }

  // 0 when the pak holds the entry, below 0 when it does not
  public int findEntry(String name) {
    try {
      open(name).close();
      return 0;
    } catch (IOException e) {
      return -1;
    }
  }

  public Image getImage(String name) {
    try {
      return Image.createImage(open(name));
    } catch (IOException e) {
      return null;
    }
  }

  public byte[] getData(String name) {
    try {
      InputStream in = open(name);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int count;
      while ((count = in.read(buffer)) > 0) out.write(buffer, 0, count);
      in.close();
      return out.toByteArray();
    } catch (IOException e) {
      return null;
    }
  }

  public String getText(String name) {
    try {
      return new String(getData(name), "UTF-8");
    } catch (Exception e) {
      return null;
    }
  }
}
