/*
 * Publishes values under a name through a native handle. The constructor registers the name and
 * keeps the returned id. Every send serialises a DipDataImp into a direct little-endian buffer and
 * passes it to the native send with a nanosecond timestamp and a quality. Typed sends inherited
 * from the base class arrive through the two-argument sendData, which sends with good quality and
 * an empty quality string. Errors reported to handleException go to the handler supplied at
 * construction, and the native handle is released by setDestroyed or by finalize.
 */
package cern.dip.implementation;

import cern.dip.DipData;
import cern.dip.DipException;
import cern.dip.DipFactory;
import cern.dip.DipPublicationErrorHandler;
import cern.dip.DipQuality;
import cern.dip.DipTimestamp;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DipPublicationImp extends DipPublicationImpBase {

  private native int _create(String name) throws DipException;
  private native void _destroy(int publicationID);
  private native void _setQualityBad(int publicationID, String reason) throws DipException;
  private native void _setQualityUncertain(int publicationID, String reason) throws DipException;
  private native void _send(int publicationID, ByteBuffer buffer, String typestring,  int buffersize, long time_ns, int quality, String qualityString) throws DipException;

  /**
   * Remains -2 until _create returns; finalize destroys only non-negative ids.
   */
  private int publicationID = -2;
  private DipPublicationErrorHandler errorhandler;
  DipFactory factory;

  public DipPublicationImp(DipFactory fact, String name, DipPublicationErrorHandler errorhandler) throws DipException {
    this.name = name;
    factory = fact;
    this.errorhandler = errorhandler;
    publicationID = _create(name);
  }

  @Override
  protected DipFactory getFactory() {
    return factory;
  }

  public void finalize() {
    if (isDestroyed() == false && publicationID >=0) {
      _destroy(publicationID);
    }
  }

  private void sendData(DipData data, DipTimestamp timestamp, int dipQuality, String qualityString) throws DipException {
    validate();
    // The cast requires data created as DipDataImp, which is what the factory's createDipData
    // returns; any other DipData implementation fails here with ClassCastException.
    DipDataImp dataObject = (DipDataImp)data;
    int byteSizeRequired = dataObject.getCByteSize();
    // A direct buffer sized from the data's C byte size, so the native send can read the bytes
    // from its memory as they are.
    ByteBuffer sharedBuffer = ByteBuffer.allocateDirect(byteSizeRequired);
    sharedBuffer = sharedBuffer.order(ByteOrder.LITTLE_ENDIAN);
    // Fills the buffer and returns the type string the native side needs in order to interpret
    // those bytes.
    String format = dataObject.writeDataToBuffer(sharedBuffer);
    _send(publicationID, sharedBuffer, format, byteSizeRequired, timestamp.getAsNanos(), dipQuality, qualityString);
  }

  @Override
  protected void sendData(DipData data, DipTimestamp timestamp) throws DipException {
    // Goes through the public four-argument send, so typed sends from the base class reach the
    // private sendData with good quality and an empty quality string.
    send(data, timestamp, DipQuality.DIP_QUALITY_GOOD, "");
  }

  public void send(DipData value, DipTimestamp timestamp) throws DipException {
    sendData(value, timestamp);
  }

  public void send(DipData value, DipTimestamp timestamp, int dipQuality, String qualityString) throws DipException {
    sendData(value, timestamp, dipQuality, qualityString);
  }

  public void setQualityBad() throws DipException {
    setQualityBad(null);
  }

  public void setQualityBad(String reason) throws DipException {
    validate();
    _setQualityBad(publicationID, reason);
  }

  public void setQualityUncertain() throws DipException {
    setQualityUncertain(null);
  }

  public void setQualityUncertain(String reason) throws DipException {
    validate();
    _setQualityUncertain(publicationID, reason);
  }

  /**
   * Nothing is reported after destruction. Anything the handler throws is printed and dropped, so
   * a failing handler cannot propagate out of this call.
   */
  public void handleException(DipException ex) {
    if (isDestroyed()) return;
    try {
      errorhandler.handleException(this, ex);
    }
    catch (Throwable e) {
      System.out.println("PANIC!!: publication " + getTopicName() + " handleException() has thrown exception!");
      e.printStackTrace();
    }
  }

  /**
   * The flag makes the handle release happen only on the first call; finalize checks the same flag
   * so it does not release the handle a second time.
   */
  protected void setDestroyed() {
    if (destroyed == false) {
      _destroy(publicationID);
      destroyed = true;
    }
  }
}
