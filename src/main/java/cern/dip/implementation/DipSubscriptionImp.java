/*
 * Subscribes to a named topic through a native handle and turns native callbacks into listener
 * calls. Connection changes go to connected and disconnected. Incoming messages are read from the
 * native buffer into a DipDataImp, given their quality, timestamp and quality string, and passed
 * to the listener. Every callback returns early once the subscription is destroyed, and exceptions
 * from the listener are routed to its handleException.
 */
package cern.dip.implementation;

import cern.dip.DipException;
import cern.dip.DipFactory;
import cern.dip.DipSubscription;
import cern.dip.DipSubscriptionListener;
import cern.dip.DipTimestamp;
import cern.dip.TypeMismatch;

import java.nio.ByteBuffer;

public class DipSubscriptionImp extends FactoryProduct implements DipSubscription {

  private native int _create(String name) throws DipException;
  private native void _destroy(int subscriptionId);
  private native void _requestUpdate(int subscriptionId);
  /**
   * Remains -2 until _create returns an id; finalize skips negative ids.
   */
  private int subscriptionID = -2;
  private DipSubscriptionListener listener;
  private String name;
  /**
   * Used only to create the data object that each incoming message is read into.
   */
  private DipFactory factory;

  public DipSubscriptionImp(DipFactory fact, String name, DipSubscriptionListener list) throws DipException {
    this.name = name;
    factory = fact;
    listener = list;
    subscriptionID = _create(name);
  }

  public void finalize() {
    if (isDestroyed()==false && subscriptionID >= 0 ) {
       _destroy(subscriptionID);
    }
  }

  public String getTopicName() {
    return name;
  }

  /**
   * Does nothing after destruction, so a released native id is never passed back to native code.
   */
  public void requestUpdate() {
    if (isDestroyed()) return;
    _requestUpdate(subscriptionID);
  }

  public void connected() {
    if (isDestroyed()) return;
    try {
      listener.connected(this);
    }
    catch (Exception e) {
      handleException(e);
    }
  }

  public void disconnected(String reason) {
    if (isDestroyed()) return;
    try {
      listener.disconnected(this, reason);
    }
    catch (Exception e) {
      handleException(e);
    }
  }

  /**
   * Last-resort handler: anything the listener throws here is printed and dropped rather than
   * passed back into handleException, so the handler cannot recurse.
   */
  public void handleException(Exception ex) {
    if (isDestroyed()) return;
    try {
      listener.handleException(this, ex);
    }
    catch (Throwable e) {
      System.out.println("PANIC!!: Subscription " + getTopicName() + " handleException() has thrown exception!");
      e.printStackTrace();
    }
  }
  public void handleMessage(String format, ByteBuffer buffer, int quality, String qualstring, long timeStamp_ns) {

  if (isDestroyed()) return;
    // The cast relies on the factory returning DipDataImp, as DipFactoryImp does.
    DipDataImp data = (DipDataImp)factory.createDipData();

    try {
      data.readInFromBuffer(buffer, format);
    }
    catch (TypeMismatch ex) {
      // A type mismatch while reading ends processing of this message: the listener receives a
      // DipException instead, and handleMessage is not called for it.
      handleException(new DipException("Error occured whilst deserialising data for " + getTopicName()));
      return;
    }
    data.setDataQuality(quality);
    // The timestamp is built from the raw nanosecond count supplied with the message.
    DipTimestamp time = new DipTimestamp();
    time.setNanos(timeStamp_ns);
    data.setDipTime(time);
    data.setQualityString(qualstring);
    try {
      listener.handleMessage(this, data);
    }
    catch (Exception e) {
      handleException(e);
    }
  }

  /**
   * Releases the native handle only on the first call, which also stops later callbacks from
   * reaching the listener.
   */
  protected void setDestroyed() {
    if (destroyed == false) {
      _destroy(subscriptionID);
      destroyed = true;
    }
  }
}
