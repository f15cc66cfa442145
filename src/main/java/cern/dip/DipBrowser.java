package cern.dip;

/**
 * Lists publications and the fields of their values. getType and getSize read the publication
 * named in the last getTags call.
 */
public interface DipBrowser {

  /**
   * @param pattern a name in which '*' stands for any run of characters
   */
  String[] getPublications(String pattern);

  String[] getTags(String pub) throws DipException;

  /** The type code of the default field. */
  int getType() throws DipException;

  /** The cardinality of the default field. */
  int getSize() throws DipException;

  int getType(String tag) throws DipException;

  int getSize(String tag) throws DipException;
}
