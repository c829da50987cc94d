/*
 * Logs in to a TN3270 mainframe host and changes passwords on it by stepping through screen
 * sequences described in a properties set, to check credentials or set new ones. load reads the
 * host, port, debug flag and screen-info properties, taken either from inline text or from a file
 * under the ACMATRIX_HOME config folder. login and changePassword each open a session, run
 * processScreen for their phases in a fixed order, and close the session. Each processScreen call
 * returns a prevBlank flag that is passed into the next call, so a screen already matched is read
 * without waiting for another change. load must run before either operation, and unload clears the
 * shared state.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.accessmatrix.server.extsys.AbstractSystemAdapter;
import com.galtenex.accessmatrix.server.extsys.IAdapterFeature;
import com.galtenex.accessmatrix.server.extsys.IResult;
import com.galtenex.accessmatrix.server.extsys.SystemError;
import com.jagacy.Key;
import com.jagacy.Session3270;
import com.jagacy.util.JagacyException;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;

/**
 * Instance fields set by load are read by both login and changePassword, so the adapter holds one
 * target system's configuration at a time.
 */
public class TN3270Adapter extends AbstractSystemAdapter
    implements IAdapterFeature.IChangePassword, IAdapterFeature.ILoadUnload, IAdapterFeature.ILogin {
  static Logger logger = Logger.getLogger(TN3270Adapter.class);
  /**
   * Phase names; each one prefixes the keys for that phase in the screen-info properties, as in
   * PreLogon.screenList.
   */
  private final static String PRELOGON = "PreLogon";
  private final static String LOGON = "Logon";
  private final static String LOGON_SUCCESS = "LogonSuccess";
  private final static String LOGOFF = "Logoff";
  private final static String CHANGE_PASSWORD = "ChangePwd";
  /**
   * Tokens that may appear in a configured field value and are replaced with the matching
   * credential before the value is written.
   */
  private final static String MACRO_USERNAME = "$userName";
  private final static String MACRO_OLD_PASSWORD = "$oldPassword";
  private final static String MACRO_NEW_PASSWORD = "$newPassword";
  /**
   * Key suffixes, appended either to a phase name (screenList) or to phase.screenName for
   * per-screen settings such as timeout, rowNumber or submitKey.
   */
  private final static String SCREEN_LIST = ".screenList";
  private final static String UNIQUE_STRING = ".uniqueString";
  private final static String FIELD_LIST = ".fieldList";
  private final static String TIMEOUT = ".timeout";
  private final static String ROW_NUMBER = ".rowNumber";
  private final static String ERROR_ROW_NUMBER = ".errorRowNumber";
  private final static String COMMAND = ".command";
  private final static String SUBMIT_KEY = ".submitKey";
  /**
   * Pieces that load joins into ROOT/ucm/TN3270ConfigFile/<configured name>, the fallback location
   * of the screen-info file.
   */
  private static String FILE_SEPARATOR = System.getProperty("file.separator");
  private static String ROOT_FOLDER = System.getProperty("ACMATRIX_HOME");
  private static String CONF_SUB_DIR = "TN3270ConfigFile";
  /**
   * Null until load succeeds, after a failed load and after unload; login checks this before
   * opening a session.
   */
  private Properties screenInfoListProperties;
  private String filename;
  private String host;
  private int port;
  /**
   * When true, processScreen dumps whole screens to the debug log around each match and write.
   */
  private boolean debug;

  /**
   * Runs PreLogon, Logon, LogonSuccess and Logoff in that order and returns Success once all four
   * pass. Any failure before LogonSuccess matches is wrapped in a SystemError. A failure during
   * Logoff is only logged, because the credentials were already proven.
   */
  @Override
  public IResult login(String userId, String password) throws SystemError {
    Session3270 logonSession = null;
    boolean loginResult = false;
    try {
      if (screenInfoListProperties == null) {
        // Thrown inside the try so the catch below wraps it in a SystemError, since loginResult is
        // still false at this point.
        throw new JagacyException("Screen Info has not been initialized. Please make sure the file location and file name for the screen info. Filename: " + filename);
      }
      logonSession = new Session3270("TN3270", host, port);
      logonSession.open("TN3270");

      // process pre logon screens
      boolean prevBlank = processScreen(logonSession, PRELOGON, screenInfoListProperties, null, false, debug);
      logger.debug("AxMxTN3270Logon. Reach Login Screen");

      // process logon screens
      Properties loginInfo = new Properties();
      // The login password is carried under the old-password macro, so Logon screens must
      // reference $oldPassword to write it.
      loginInfo.setProperty(MACRO_USERNAME, userId);
      loginInfo.setProperty(MACRO_OLD_PASSWORD, password);

      prevBlank = processScreen(logonSession, LOGON, screenInfoListProperties, loginInfo, prevBlank, debug);
      logger.debug("AxMxTN3270Logon. Credential submitted");

      // process logon success screens
      prevBlank = processScreen(logonSession, LOGON_SUCCESS, screenInfoListProperties, null, prevBlank, debug);
      logger.debug("AxMxTN3270Logon. Reach Login Success Screen");
      // Set after the success screen matched but before logoff; from here on an exception no
      // longer fails the login.
      loginResult = true;
      // process logoff screens
      prevBlank = processScreen(logonSession, LOGOFF, screenInfoListProperties, null, prevBlank, debug);
      logger.debug("AxMxTN3270Logon. Successfully Logoff");
      return IResult.Success;
    } catch (Exception e) {

      // Separates a failed login, which throws, from a failure that occurred only while logging
      // off, which still counts as success.
      if (loginResult) {
        logger.warn("AxMxTN3270Logon. Logoff was unsuccessful. Message: " + e.getMessage());
        return IResult.Success;
      } else {
        throw new SystemError("Login failed! Please verify your screen info property was configured properly", e);
      }
    } finally {
      // Runs on every path. If a graceful close throws, abort is used so the session is still torn
      // down.
      if (logonSession != null) {
        try {
          logonSession.close();
        } catch (JagacyException je) {
          logger.error(je);
          logonSession.abort();
        }
      }

    }
  }

  /**
   * Works like login, with the ChangePwd phase and all three macros in place of the Logon phase.
   * Reaching LogonSuccess marks the change as done, so an error during Logoff is logged and
   * Success is returned.
   */
  @Override
  public IResult changePassword(String userId, String oldPassword, String newPassword) throws SystemError {
    Session3270 changePasswordSession = null;
    boolean changePasswordResult = false;
    try {
      changePasswordSession = new Session3270("TN3270", host, port);
      changePasswordSession.open("TN3270");

      // process pre logon screens
      boolean prevBlank = processScreen(changePasswordSession, PRELOGON, screenInfoListProperties, null, false, debug);
      logger.debug("AxMxTN3270ChangePassword. Reach Change Password Screen");

      // process change password screens

      Properties changePasswordInfo = new Properties();
      changePasswordInfo.setProperty(MACRO_USERNAME, userId);
      changePasswordInfo.setProperty(MACRO_OLD_PASSWORD, oldPassword);
      changePasswordInfo.setProperty(MACRO_NEW_PASSWORD, newPassword);

      prevBlank = processScreen(changePasswordSession, CHANGE_PASSWORD, screenInfoListProperties, changePasswordInfo, prevBlank, debug);
      logger.debug("AxMxTN3270ChangePassword. New credential submitted");

      // process logon success screens
      prevBlank = processScreen(changePasswordSession, LOGON_SUCCESS, screenInfoListProperties, null, prevBlank, debug);

      logger.debug("AxMxTN3270ChangePassword. Reach Login Success Screen");
      // Marks the point after which an exception is treated as a logoff problem and not as a
      // failed change.
      changePasswordResult = true;
      // process logoff screens
      prevBlank = processScreen(changePasswordSession, LOGOFF, screenInfoListProperties, null, prevBlank, debug);

      logger.debug("AxMxTN3270ChangePassword. Successfully Logoff");
      return IResult.Success;
    } catch (Exception e) {

      // Before the success screen, any exception, including one raised by a missing properties
      // set, becomes a SystemError.
      if (changePasswordResult) {
        logger.warn("AxMxTN3270ChangePassword. Logoff was unsuccessful. Message: " + e.getMessage());
        return IResult.Success;
      } else {
        throw new SystemError(
            "Change password failed! Please verify your screen info property was configured properly", e);
      }
    } finally {
      if (changePasswordSession != null) {
        try {
          changePasswordSession.close();
        } catch (JagacyException je) {
          logger.error(je);
          changePasswordSession.abort();
        }
      }

    }
  }

  @Override
  public void load(Properties systemConfigProperties) throws SystemError {
    this.host = systemConfigProperties.getProperty("$host", "127.0.0.1");
    this.port = Integer.parseInt(systemConfigProperties.getProperty("$port", "22"));
    // The path is built even when inline text is used, and login quotes it in its error message.
    // An absent filename property is concatenated as the text null.
    this.filename = ROOT_FOLDER + FILE_SEPARATOR + "ucm" + FILE_SEPARATOR + CONF_SUB_DIR + FILE_SEPARATOR + systemConfigProperties.getProperty(TN3270TargetResource.DEF_SCREEN_INFO_FILENAME.getName());
    // Only the value true, in any letter case, turns debug on; anything else, including absence,
    // leaves it off.
    this.debug = "true".equalsIgnoreCase(systemConfigProperties.getProperty("debug", "false"));

    String screenInfoPropertyText = systemConfigProperties.getProperty(TN3270TargetResource.DEF_SCREEN_INFO_PROPERTY.getName());
    InputStream screenInfoPropertyFile = null;
    try {
      screenInfoListProperties = new Properties();
      // Inline property text takes precedence over the file, and an empty string counts as absent.
      if (screenInfoPropertyText != null && !screenInfoPropertyText.isEmpty()) {
        screenInfoPropertyFile = new ByteArrayInputStream(screenInfoPropertyText.getBytes("UTF-8"));
      } else {
        screenInfoPropertyFile = new FileInputStream(filename);
      }
      screenInfoListProperties.load(screenInfoPropertyFile);
    } catch (Exception e) {
      // Reset so login's guard reports an uninitialized configuration and does not run with a
      // partly loaded set.
      screenInfoListProperties = null;
      throw new SystemError("Failed to load property", e);
    } finally {
      // The stream is closed whichever source was used. A SystemError thrown here replaces any
      // exception already propagating from the try.
      if (screenInfoPropertyFile != null) {
        try {
          screenInfoPropertyFile.close();

        } catch (IOException e) {
          throw new SystemError("Failed to close file stream", e);
        }
      }

    }
  }

  /**
   * Restores the same defaults load uses for the port and clears the properties, so login fails
   * with a SystemError until load runs again.
   */
  @Override
  public void unload() throws SystemError {
    this.host = "";
    this.port = 22;
    this.screenInfoListProperties = null;
    this.filename = "";
    this.debug = false;

  }

  /**
   * Walks the comma-separated screen names under screenType.screenList in order. Each name is
   * handled as an INTERMEDIATE poll, an INTERMEDIATE_WITH_SUBMIT_KEY poll that presses a key
   * between tries, or a regular screen that is matched, filled and submitted. Any screen that
   * can't be matched raises a JagacyException. The returned flag tells the next call whether the
   * current screen is already matched and must be read without waiting.
   */
  private static boolean processScreen(Session3270 session, String screenType,
      Properties screenInfo, Properties fieldReplacementValue, boolean prevBlank, boolean debug) throws JagacyException {

    String currentScreenList = screenInfo.getProperty(screenType + SCREEN_LIST);
    logger.debug("Processing " + screenType + " screens. Screen list: " + currentScreenList);
    // process screen list
    StringTokenizer st = new StringTokenizer(currentScreenList, ",");
    while (st.hasMoreTokens()) {
      String screenName = st.nextToken();
      // For example, screenType Logon and screen name S give keys such as Logon.S.timeout and
      // Logon.S.rowNumber.
      String screenPrefix = screenType + "." + screenName;
      logger.debug("Processing " + screenPrefix);
      String rowMessage = "";
      int rowNumber;
      // Caps the polling of both intermediate kinds at ten tries before the screen counts as not
      // found.
      int maxBlankScreen = 10;
      String errorRowMessage = "";
      String command = null;
      int intermediateScreenCounter = 0;

      // Polls without writing anything until one of the configured strings shows up; used for
      // screens whose arrival or content varies.
      if ("INTERMEDIATE".equalsIgnoreCase(screenName)) {
        if (debug) {
          logger.debug("Processing " + screenPrefix + ". PrevBlank: " + prevBlank);
        }
        // search for specific expected screen

        while (intermediateScreenCounter < maxBlankScreen) {
          // prevBlank is consumed once: if the previous step left a matched screen, it is read
          // immediately, otherwise the code waits up to the timeout for the screen to change.
          if (!prevBlank) {
            session.waitForChange(Integer.parseInt(screenInfo.getProperty(screenPrefix + TIMEOUT)));
          } else {
            prevBlank = false;
          }
          // rowNumber and uniqueString are parallel lists separated by | and paired by position,
          // with 1-based rows. For example, 3|5 with MENU|READY checks row index 2 for MENU, then
          // row index 4 for READY, and the first hit ends the search. The unique-string list needs
          // at least as many entries as the row list, or nextToken throws.
          StringTokenizer rowNumbers = new StringTokenizer(screenInfo.getProperty(screenPrefix + ROW_NUMBER), "|");
          StringTokenizer uniqueStrings =
              new StringTokenizer(screenInfo.getProperty(screenPrefix + UNIQUE_STRING), "|");
          boolean isMatched = false;

          while (rowNumbers.hasMoreElements()) {
            rowNumber = Integer.parseInt(rowNumbers.nextToken()) - 1;
            rowMessage = session.readRow(rowNumber);
            String uniqueString = uniqueStrings.nextToken();
            if (rowMessage.indexOf(uniqueString) != -1) {
              isMatched = true;
              if (debug) {
                printDebug(isMatched, rowNumber + "", uniqueString, session.readScreen());

              }
              break;
            }
          }
          // A match leaves the screen current, so the following screen is read at once without
          // waiting for a change.
          if (isMatched) {
            prevBlank = true;
            break;
          } else {
            logger.debug("Intermediate Blank Screen");
          }
          // Only reached on a miss, because a match breaks out first; ten misses exhaust the loop.
          intermediateScreenCounter++;
        }

        // Builds the failure message from the last row read and, if errorRowNumber (1-based) is
        // set, from that row, which may hold the host's error text.
        if (intermediateScreenCounter >= maxBlankScreen) {
          String sErrorRowNumber = screenInfo.getProperty(screenPrefix + ERROR_ROW_NUMBER);
          int errorRowNumber;
          if (sErrorRowNumber != null && sErrorRowNumber.length() != 0) {
            errorRowNumber = Integer.parseInt(sErrorRowNumber) - 1;
          } else {
            errorRowNumber = -1;
          }
          if (errorRowNumber >= 0) {
            errorRowMessage = session.readRow(errorRowNumber);
          }
          if (debug) {
            printDebug(false, screenInfo.getProperty(screenPrefix + ROW_NUMBER), screenInfo.getProperty(screenPrefix + UNIQUE_STRING), session.readScreen());

          }
          String errorMessage =
              "Unique String for : " + screenPrefix + ", value: " + screenInfo.getProperty(screenPrefix + UNIQUE_STRING) + " is not found";
          errorMessage = errorMessage + ".\nRow message returned by server: " + rowMessage;
          if (errorRowMessage != null && errorRowMessage.length() > 0) {
            errorMessage = errorMessage + ".\nPossible error message: " + errorRowMessage;
          }
          throw new JagacyException(errorMessage);
        }
      } else if ("INTERMEDIATE_WITH_SUBMIT_KEY".equalsIgnoreCase(screenName)) {
        if (debug) {
          logger.debug("Processing " + screenPrefix + ". PrevBlank: " + prevBlank);
        }
        // search for specific expected screen

        while (intermediateScreenCounter < maxBlankScreen) {
          if (!prevBlank) {
            session.waitForChange(Integer.parseInt(screenInfo.getProperty(screenPrefix + TIMEOUT)));
          } else {
            prevBlank = false;
          }
          StringTokenizer rowNumbers = new StringTokenizer(screenInfo.getProperty(screenPrefix + ROW_NUMBER), "|");
          StringTokenizer uniqueStrings =
              new StringTokenizer(screenInfo.getProperty(screenPrefix + UNIQUE_STRING), "|");
          boolean isMatched = false;

          while (rowNumbers.hasMoreElements()) {
            rowNumber = Integer.parseInt(rowNumbers.nextToken()) - 1;
            rowMessage = session.readRow(rowNumber);
            String uniqueString = uniqueStrings.nextToken();
            if (rowMessage.indexOf(uniqueString) != -1) {
              isMatched = true;
              if (debug) {
                printDebug(isMatched, rowNumber + "", uniqueString, session.readScreen());

              }
              break;
            }
          }
          if (isMatched) {
            prevBlank = true;
            break;
          } else {
            logger.debug("Intermediate Blank Screen with submit key");
            // before submitting the key, wait for the keyboard to be
            // unlocked
            for (int i = 0; i < 10; i++) {
              if (session.waitForUnlock(1000)) {
                break;
              }
            }
            String submitKey = screenInfo.getProperty(screenPrefix + SUBMIT_KEY);
            logger.debug("Submit key to the server, key to submit: " + submitKey);
            // A missing or empty submitKey sends Enter; otherwise Key.find looks the key up by its
            // configured name.
            if (submitKey == null || submitKey.length() == 0) {
              session.writeKey(Key.ENTER);
            } else {
              session.writeKey(Key.find(submitKey));
            }
            if (debug) {
              logger.debug("==updated screen after submitting key==");
              printScreen(session.readScreen());

            }
          }
          intermediateScreenCounter++;
        }

        if (intermediateScreenCounter >= maxBlankScreen) {
          String sErrorRowNumber = screenInfo.getProperty(screenPrefix + ERROR_ROW_NUMBER);
          int errorRowNumber;
          if (sErrorRowNumber != null && sErrorRowNumber.length() != 0) {
            errorRowNumber = Integer.parseInt(sErrorRowNumber) - 1;
          } else {
            errorRowNumber = -1;
          }
          if (errorRowNumber >= 0) {
            errorRowMessage = session.readRow(errorRowNumber);
          }
          if (debug) {
            printDebug(false, screenInfo.getProperty(screenPrefix + ROW_NUMBER), screenInfo.getProperty(screenPrefix + UNIQUE_STRING), session.readScreen());

          }
          String errorMessage =
              "Unique String for : " + screenPrefix + ", value: " + screenInfo.getProperty(screenPrefix + UNIQUE_STRING) + " is not found";
          errorMessage = errorMessage + ".\nRow message returned by server: " + rowMessage;
          if (errorRowMessage != null && errorRowMessage.length() > 0) {
            errorMessage = errorMessage + ".\nPossible error message: " + errorRowMessage;
          }
          throw new JagacyException(errorMessage);
        }
      } else {
        // Regular screen: exactly one row and one unique string must match, then fields or a
        // command are written and a submit key is sent.
        if (debug) {
          logger.debug("Processing " + screenPrefix + ". PrevBlank: " + prevBlank);
        }
        if (!prevBlank) {
          session.waitForChange(Integer.parseInt(screenInfo.getProperty(screenPrefix + TIMEOUT)));
        } else {
          prevBlank = false;
        }
        // matching unique string
        logger.debug("Matching unique string");
        // The configured row is 1-based; the check is a case-sensitive substring search within
        // that single row.
        rowNumber = Integer.parseInt(screenInfo.getProperty(screenPrefix + ROW_NUMBER)) - 1;
        rowMessage = session.readRow(rowNumber);
        if (rowMessage.indexOf(screenInfo.getProperty(screenPrefix + UNIQUE_STRING)) == -1) {
          if (debug) {
            printDebug(false, screenInfo.getProperty(screenPrefix + ROW_NUMBER), screenInfo.getProperty(screenPrefix + UNIQUE_STRING), session.readScreen());

          }
          String sErrorRowNumber = screenInfo.getProperty(screenPrefix + ERROR_ROW_NUMBER);
          int errorRowNumber;
          if (sErrorRowNumber != null && sErrorRowNumber.length() != 0) {
            errorRowNumber = Integer.parseInt(sErrorRowNumber) - 1;
          } else {
            errorRowNumber = -1;
          }
          if (errorRowNumber >= 0) {
            errorRowMessage = session.readRow(errorRowNumber);
          }

          String errorMessage =
              "Unique String for : " + screenPrefix + ", value: " + screenInfo.get(screenPrefix + UNIQUE_STRING) + " is not found";
          errorMessage = errorMessage + ".\nRow message returned by server: " + rowMessage;
          if (errorRowMessage != null && errorRowMessage.length() > 0) {
            errorMessage = errorMessage + ".\nPossible error message: " + errorRowMessage;
          }
          throw new JagacyException(errorMessage);
        }
        logger.debug("Unique string found");
        // process field
        if (screenInfo.getProperty(screenPrefix + FIELD_LIST) != null && screenInfo.getProperty(screenPrefix + FIELD_LIST).length() > 0) {
          StringTokenizer st2 = new StringTokenizer(screenInfo.getProperty(screenPrefix + FIELD_LIST), ",");
          if (debug) {
            printDebug(true, screenInfo.getProperty(screenPrefix + ROW_NUMBER), screenInfo.getProperty(screenPrefix + UNIQUE_STRING), session.readScreen());

          }
          while (st2.hasMoreTokens()) {
            String fieldName = st2.nextToken();
            logger.debug("Processing field: " + fieldName);
            String fieldValue = screenInfo.getProperty(screenPrefix + "." + fieldName + ".value");
            // Only the first macro found is replaced, checked in the order userName, old password,
            // new password. The userName is replaced at its first occurrence and the passwords at
            // every occurrence. Quoting the pattern makes the regex match the literal $ token, and
            // quoting the value keeps a $ or \ in a credential from being read as a group
            // reference. Any other $ text is rejected.
            if (fieldValue.indexOf("$") != -1) {
              if (fieldValue.indexOf(MACRO_USERNAME) != -1) {
                fieldValue =
                    fieldValue.replaceFirst(Matcher.quoteReplacement(MACRO_USERNAME), Matcher.quoteReplacement(fieldReplacementValue.getProperty(MACRO_USERNAME)));
              } else if (fieldValue.indexOf(MACRO_OLD_PASSWORD) != -1) {
                fieldValue =
                    fieldValue.replaceAll(Matcher.quoteReplacement(MACRO_OLD_PASSWORD), Matcher.quoteReplacement(fieldReplacementValue.getProperty(MACRO_OLD_PASSWORD)));
              } else if (fieldValue.indexOf(MACRO_NEW_PASSWORD) != -1) {
                fieldValue =
                    fieldValue.replaceAll(Matcher.quoteReplacement(MACRO_NEW_PASSWORD), Matcher.quoteReplacement(fieldReplacementValue.getProperty(MACRO_NEW_PASSWORD)));
              } else {
                throw new JagacyException(
                    "The macro value specified in " + fieldValue + " is not supported");
              }
            }
            // Each field write waits up to about ten seconds for the keyboard to unlock, then
            // writes regardless.
            for (int i = 0; i < 10; i++) {
              if (session.waitForUnlock(1000)) {
                break;
              }
            }

            // A non-empty label takes precedence: the value is written in the field after that
            // label, and position is used only when no label is set.
            String label = screenInfo.getProperty(screenPrefix + "." + fieldName + ".label");
            if (label != null && label.length() > 0) {
              if (debug) {
                String filteredFieldVal;
                // For logging only, a value exactly equal to the old or new password is masked;
                // phases without credentials pass null, which never matches.
                if (fieldReplacementValue != null) {
                  filteredFieldVal =
                      filteredFieldValue(fieldValue, fieldReplacementValue.getProperty(MACRO_OLD_PASSWORD), fieldReplacementValue.getProperty(MACRO_NEW_PASSWORD));
                } else {
                  filteredFieldVal = filteredFieldValue(fieldValue, null, null);
                }
                logger.debug("Writing field value to screen after " + label + ", value=" + filteredFieldVal + ", current screen:");
                printScreen(session.readScreen());

              }
              session.writeAfterLabel(screenInfo.getProperty(screenPrefix + "." + fieldName + ".label"), fieldValue);
            } else {
              String screenPosition = screenInfo.getProperty(screenPrefix + "." + fieldName + ".position");
              if (debug) {
                String filteredFieldVal;
                if (fieldReplacementValue != null) {
                  filteredFieldVal =
                      filteredFieldValue(fieldValue, fieldReplacementValue.getProperty(MACRO_OLD_PASSWORD), fieldReplacementValue.getProperty(MACRO_NEW_PASSWORD));
                } else {
                  filteredFieldVal = filteredFieldValue(fieldValue, null, null);
                }
                logger.debug("Writing field value to position " + screenPosition + ", value=" + filteredFieldVal + ", current screen:");
                printScreen(session.readScreen());

              }
              // position is row,col, 1-based; for example 5,20 becomes writePosition(4, 19).
              StringTokenizer position =
                  new StringTokenizer(screenInfo.getProperty(screenPrefix + "." + fieldName + ".position"), ",");
              session.writePosition(Integer.parseInt(position.nextToken()) - 1, Integer.parseInt(position.nextToken()) - 1, fieldValue);
            }
            if (debug) {
              logger.debug("==updated screen after writing field value==");
              printScreen(session.readScreen());

            }
          }
        } else if (screenInfo.getProperty(screenPrefix + COMMAND) != null && screenInfo.getProperty(screenPrefix + COMMAND).length() > 0) {
          // if timeout is not 0, wait for the keyboard to be available
          // again
          logger.debug("Before command. Waiting for the keyboard to be available");
          // The same timeout that bounds waitForChange also controls this step; 0 skips the unlock
          // wait entirely.
          int timeout = Integer.parseInt(screenInfo.getProperty(screenPrefix + TIMEOUT));
          if (timeout != 0) {
            logger.debug("Timeout=" + timeout + ", wait to unlock keyboard");
            for (int i = 0; i < 10; i++) {
              if (session.waitForUnlock(1000)) {
                break;
              }
            }
          } else {
            logger.debug("Timeout=" + timeout + ", bypass unlock keyboard");
          }
          command = screenInfo.getProperty(screenPrefix + COMMAND);
          if (debug) {
            logger.debug("Write command to the server, command to write: " + command + ", current screen:");
            printScreen(session.readScreen());

          }
          // The command goes to the current cursor position and is sent to the host by the submit
          // key below.
          session.writeString(command);
          if (debug) {
            logger.debug("==updated screen after writing command==");
            printScreen(session.readScreen());

          }
        }
        // if timeout is not 0, wait for the keyboard to be available
        // again
        logger.debug("Before submit key. Waiting for the keyboard to be available");
        // Every regular screen ends with a submit key, whether it wrote fields, a command or
        // nothing.
        int timeout = Integer.parseInt(screenInfo.getProperty(screenPrefix + TIMEOUT));
        if (timeout != 0) {
          logger.debug("Timeout=" + timeout + ", wait to unlock keyboard");
          for (int i = 0; i < 10; i++) {
            if (session.waitForUnlock(1000)) {
              break;
            }
          }
        } else {
          logger.debug("Timeout=" + timeout + ", bypass unlock keyboard");
        }
        String submitKey = screenInfo.getProperty(screenPrefix + SUBMIT_KEY);

        logger.debug("Submit key to the server, key to submit: " + submitKey);
        if (submitKey == null || submitKey.length() == 0) {
          session.writeKey(Key.ENTER);
        } else {
          session.writeKey(Key.find(submitKey));
        }
        if (debug) {
          logger.debug("==updated screen after submitting key==");
          printScreen(session.readScreen());

        }

      }
    }
    // Regular screens always leave this false, so it is true only when the last screen was an
    // intermediate that matched.
    return prevBlank;
  }

  /**
   * Logs the match result and the row and string checked, followed by every screen row numbered
   * from 1.
   */
  private static void printDebug(boolean isMatched, String rowNumber, String uniqueString, String[] screen) {
    String matched = isMatched ? "Matched" : "Not Matched";
    logger.debug(matched + ". RowNumber: " + rowNumber + ". String: " + uniqueString);
    logger.debug("===========================");
    for (int i = 0; i < screen.length; i++) {
      logger.debug("Row " + (i + 1) + " " + screen[i]);
    }
    logger.debug("===========================");

  }

  /**
   * Row labels are 1-based, so they line up with the row numbers used in the configuration.
   */
  private static void printScreen(String[] screen) {
    logger.debug("===========================");
    for (int i = 0; i < screen.length; i++) {
      logger.debug("Row " + (i + 1) + " " + screen[i]);
    }
    logger.debug("===========================");
  }

  /**
   * Returns the mask when the value exactly equals either password and the value unchanged
   * otherwise. A value that only contains a password among other text is returned as is, and null
   * comes back as null.
   */
  private static String filteredFieldValue(String fieldToFilter, String matcher1, String matcher2) {

    if (fieldToFilter != null) {
      return ((fieldToFilter.equals(matcher1) || fieldToFilter.equals(matcher2)) ? "*******" : fieldToFilter);
    } else {
      return fieldToFilter;
    }
  }

}
