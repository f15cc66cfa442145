package cern.dip.implementation;

import cern.dip.DipException;

/**
 * Something a factory creates and destroys. Once destroyed it can't be used.
 */
public abstract class FactoryProduct {

  protected boolean destroyed = false;

  public boolean isDestroyed() {
    return destroyed;
  }

  /**
   * @throws DipException once this is destroyed
   */
  protected void validate() throws DipException {
    if (destroyed) {
      throw new DipException("Used after it was destroyed");
    }
  }

  protected void setDestroyed() {
    destroyed = true;
  }
}
