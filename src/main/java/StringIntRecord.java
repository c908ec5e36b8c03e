import java.io.DataInputStream;
import java.io.IOException;

public final class StringIntRecord {
  public String key;
  public int length;
  public int offset;
  
  public StringIntRecord() {}
  
  public StringIntRecord(DataInputStream stream) throws IOException {
    readFrom(stream);
  }
  
  /**
   * The key is prefixed by one length byte, so it holds at most 255 bytes; the end of the stream
   * gives an EOFException, and offset is never read.
   */
  private void readFrom(DataInputStream stream) throws IOException {
    byte[] buffer = new byte[stream.readUnsignedByte()];
    stream.readFully(buffer);
    key = new String(buffer);
    length = stream.readInt();
  }
}
