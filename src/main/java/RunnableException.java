/**
 * Exception usable as a no-op Runnable; wrapping another exception keeps only its message.
 */
public class RunnableException extends Exception implements Runnable {
  public RunnableException(String message) {
    super(message);
  }

  public RunnableException(Exception e) {
    super(e.getMessage());
  }

  /**
   * Does nothing.
   */
  public void run() {}

}
