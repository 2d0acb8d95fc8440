package org.ow2.opensuit.xmlmap.interfaces;

import java.net.URL;

/**
 * Utility interface provided to {@link IInitializable} interface methods to
 * provide post-initialisation support. It defines access to simple validation
 * methods to be able to report process issues, and report sub-initialisation.
 */
public interface IInitializationSupport {

  /**
   * Severity of an error.
   */
  public static final int ERROR = 0x01;

  /**
   * Severity of a warning.
   */
  public static final int WARNING = 0x03;

  /**
   * Severity of an information.
   */
  public static final int INFO = 0x05;

  /**
   * Add a validation message at the specified location with specified severity.
   * 
   * @param iLocation
   *          a location, cannot be <code>null</code>.
   * @param iMappingName
   *          the name of the mapping (attribute or child) the message is about.
   * @param iSeverity
   *          '{@link #ERROR}', '{@link #WARNING}' or '{@link #INFO}'
   * @param iMessage
   *          a not <code>null</code> message.
   */
  public void addValidationMessage(Object iLocation, String iMappingName,
      int iSeverity, String iMessage);

  /**
   * Add a validation message at the specified location with specified severity.
   * 
   * @param iLocation
   *          a location, cannot be <code>null</code>.
   * @param iMappingName
   *          the name of the mapping (attribute or child) the message is about.
   * @param iSeverity
   *          '{@link #ERROR}', '{@link #WARNING}' or '{@link #INFO}'
   * @param iMessage
   *          a not <code>null</code> message.
   * @param iCause
   *          an eventual cause for this message.
   */
  public void addValidationMessage(Object iLocation, String iMappingName,
      int iSeverity, String iMessage, Throwable iCause);

  /**
   * Initialization of the potentially parsed domain object.
   * 
   * @param iDomainObject
   *          the object to be initialized
   * @return <code>true</code> if an initialization was performed.
   */
  public boolean initialize(Object iDomainObject);

  /**
   * This is for the advanced use only. Instantiation of a related document.
   * 
   * @param iURL
   *          the document URL
   * @return the instantiated object.
   * @throws Exception
   */
  public Object instantiate(URL iURL) throws Exception;

}
