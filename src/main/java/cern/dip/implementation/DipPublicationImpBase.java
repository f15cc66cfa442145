/*
 * Gives a publication one send overload per scalar and array type. Each overload wraps the value
 * in a fresh DipData and passes it, with the caller's timestamp, to the subclass's sendData. Data
 * objects come from getFactory, so a subclass must return a factory whose createDipData output its
 * sendData accepts; DipPublicationImp casts that output to DipDataImp. The topic name is kept here
 * in a protected field that the subclass sets.
 */
package cern.dip.implementation;

import cern.dip.DipData;
import cern.dip.DipException;
import cern.dip.DipFactory;
import cern.dip.DipPublication;
import cern.dip.DipTimestamp;

public abstract class DipPublicationImpBase extends FactoryProduct implements DipPublication {

  /**
   * Set by the subclass constructor; getTopicName returns it unchanged, or null if it was never
   * set.
   */
  protected String name;

  /**
   * Called once by every typed send below to create the data object, so it must not return null.
   */
  abstract protected DipFactory getFactory();

  /**
   * Receives each wrapped value exactly once per typed send; this class never passes a quality, so
   * any quality handling belongs to the subclass.
   */
  abstract protected void sendData(DipData data, DipTimestamp timestamp) throws DipException;

  public String getTopicName() {
    return name;
  }

  /**
   * Each call builds a new DipData, so no data object is reused between sends.
   */
  public void send(double value, DipTimestamp timestamp) throws DipException {
    DipData data = getFactory().createDipData();
    data.insert(value);
    sendData(data, timestamp);
  }

  public void send(double[] value, DipTimestamp timestamp) throws DipException {
    DipData data = getFactory().createDipData();
    data.insert(value);
    sendData(data, timestamp);
  }

  public void send(short value, DipTimestamp timestamp) throws DipException {
    DipData data = getFactory().createDipData();
    data.insert(value);
    sendData(data, timestamp);
  }

  public void send(short[] value, DipTimestamp timestamp) throws DipException {
    DipData data = getFactory().createDipData();
    data.insert(value);
    sendData(data, timestamp);
  }

  public void send(int value, DipTimestamp timestamp) throws DipException {
    DipData data = getFactory().createDipData();
    data.insert(value);
    sendData(data, timestamp);
  }

  public void send(int[] value, DipTimestamp timestamp) throws DipException {
    DipData data = getFactory().createDipData();
    data.insert(value);
    sendData(data, timestamp);
  }

  public void send(float value, DipTimestamp timestamp) throws DipException {
    DipData data = getFactory().createDipData();
    data.insert(value);
    sendData(data, timestamp);
  }

  public void send(float[] value, DipTimestamp timestamp) throws DipException {
    DipData data = getFactory().createDipData();
    data.insert(value);
    sendData(data, timestamp);
  }

  public void send(long value, DipTimestamp timestamp) throws DipException {
    DipData data = getFactory().createDipData();
    data.insert(value);
    sendData(data, timestamp);
  }

  public void send(long[] value, DipTimestamp timestamp) throws DipException {
    DipData data = getFactory().createDipData();
    data.insert(value);
    sendData(data, timestamp);
  }

  public void send(byte value, DipTimestamp timestamp) throws DipException {
    DipData data = getFactory().createDipData();
    data.insert(value);
    sendData(data, timestamp);
  }

  /**
   * The array reference is passed to insert as it is; this class makes no copy of it.
   */
  public void send(byte[] value, DipTimestamp timestamp) throws DipException {
    DipData data = getFactory().createDipData();
    data.insert(value);
    sendData(data, timestamp);
  }

  public void send(boolean value, DipTimestamp timestamp) throws DipException {
    DipData data = getFactory().createDipData();
    data.insert(value);
    sendData(data, timestamp);
  }

  public void send(boolean[] value, DipTimestamp timestamp) throws DipException {
    DipData data = getFactory().createDipData();
    data.insert(value);
    sendData(data, timestamp);
  }

  /**
   * String values take the same path, and a null value reaches insert unchanged.
   */
  public void send(String value, DipTimestamp timestamp) throws DipException {
    DipData data = getFactory().createDipData();
    data.insert(value);
    sendData(data, timestamp);
  }

  /**
   * All overloads follow the same three steps, so a new value type needs only another overload of
   * this form.
   */
  public void send(String[] value, DipTimestamp timestamp) throws DipException {
    DipData data = getFactory().createDipData();
    data.insert(value);
    sendData(data, timestamp);
  }
}
