/*
 * Base for queued push tasks; retriesLeft counts remaining send attempts.
 */
package app.push2;

public abstract class PushTask {
  protected int retriesLeft = 1;
  
  public abstract boolean isReady();
  
  public abstract boolean sendConfirm();
}
