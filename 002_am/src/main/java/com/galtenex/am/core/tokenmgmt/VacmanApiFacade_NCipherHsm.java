/*
 * Adapts a token-computation library (AAL2Hsm) to an HSM that runs the sensitive steps inside a
 * published SEE world. Most token calls go straight to a per-thread AAL2Hsm instance. The
 * HSM-backed calls follow three steps: AAL2Hsm builds a command into a 1024-byte buffer,
 * FMProcessCmd sends it as a SEEJob through a per-thread NCipherWrap, and AAL2Hsm decodes the
 * reply back into the token blob. An HsmSession, either one JVM-wide singleton or one per
 * NCipherWrap as the config decides, opens the connection and pushes configured key blobs into the
 * SEE world as tickets before any command can run. Results go back as int codes, while HSM setup
 * and transport failures surface as NCipherWrapException.
 */
package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.dto.exception.SystemException;
import com.ncipher.km.nfkm.ConsoleCallBack;
import com.ncipher.km.nfkm.Module;
import com.ncipher.km.nfkm.SecurityWorld;
import com.ncipher.nfast.NFException;
import com.ncipher.nfast.connect.HaveOutstandingRequests;
import com.ncipher.nfast.connect.NFConnection;
import com.ncipher.nfast.connect.StatusNotOK;
import com.ncipher.nfast.connect.utils.EasyConnection;
import com.ncipher.nfast.marshall.M_ByteBlock;
import com.ncipher.nfast.marshall.M_CertificateList;
import com.ncipher.nfast.marshall.M_Cmd;
import com.ncipher.nfast.marshall.M_Cmd_Args_GetTicket;
import com.ncipher.nfast.marshall.M_Cmd_Args_LoadBlob;
import com.ncipher.nfast.marshall.M_Cmd_Args_SEEJob;
import com.ncipher.nfast.marshall.M_Cmd_Reply_GetTicket;
import com.ncipher.nfast.marshall.M_Cmd_Reply_LoadBlob;
import com.ncipher.nfast.marshall.M_Cmd_Reply_SEEJob;
import com.ncipher.nfast.marshall.M_Command;
import com.ncipher.nfast.marshall.M_KeyID;
import com.ncipher.nfast.marshall.M_Reply;
import com.ncipher.nfast.marshall.M_Status;
import com.ncipher.nfast.marshall.M_Tag;
import com.ncipher.nfast.marshall.M_Ticket;
import com.ncipher.nfast.marshall.M_TicketDestination_Details_NamedSEEWorld;
import com.ncipher.nfast.marshall.MarshallContext;
import com.ncipher.see.hostside.PublishedSEEWorld;
import com.vasco.utils.AAL2Hsm;
import com.vasco.utils.Digipass;
import com.vasco.utils.DigipassInfo;
import com.vasco.utils.KernelParms;

import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Each VacmanApiFacade method either delegates to the calling thread's AAL2Hsm or runs the build,
 * send and decode sequence through that thread's NCipherWrap; the unsupported operations throw
 * MethodNotSupported.
 */
public class VacmanApiFacade_NCipherHsm implements VascoToken.VacmanApiFacade {

  /**
   * Reflection cache shared by all threads and guarded by synchronizing on the map itself; it is
   * keyed by method name only.
   */
  static final Map<String, Method> vascoMethodMap = new HashMap<String, Method>();

  /**
   * Looks up a public method on the AAL2Hsm class, caches it, then invokes it. Because the key
   * ignores parameterTypes, the first lookup for a name is reused for every later call with that
   * name. getMethod throws rather than returning null, so a missing method, a reflective failure,
   * or an exception thrown by the invoked method (wrapped by reflection) all end up as
   * JavaRuntimeException naming the method.
   */
  static Object invokeAAL2Wrap(AAL2Hsm aal2Hsm, String methodName, Class parameterTypes[],
      Object parameters[]) {
    // assume methodName is the key
    String methodKey = methodName;
    try {
      Method m = null;
      // Lookup and insert happen under one lock so concurrent first calls for the same name do not
      // race on the HashMap.
      synchronized (vascoMethodMap) {
        m = vascoMethodMap.get(methodKey);
        if (m == null) {
          m = aal2Hsm.getClass().getMethod(methodName,
              parameterTypes);
          if (m != null) {
            vascoMethodMap.put(methodKey, m);
          }
        }
      }
      // The invoke runs outside the lock, so calls through a cached Method can run in parallel.
      return m.invoke(aal2Hsm, parameters);
    } catch (Exception e) {
      throw new SystemException.JavaRuntimeException(
          "Method not supported, methodName=" + methodName, e);
    }
  }

  static Logger logger = Logger
      .getLogger(VacmanApiFacade_NCipherHsm.class);

  /**
   * Runtime exception for HSM failures that carries the failing API call name and a numeric code
   * in both its fields and its message; the printStackTrace overrides append the wrapped cause
   * after the exception's own trace.
   */
  @SuppressWarnings("serial")
  static class NCipherWrapException extends RuntimeException {
    /**
     * Held here rather than passed to super, which is why the printStackTrace overrides print it
     * themselves.
     */
    Throwable rootCause;
    String apiContext;
    long errorCode;

    NCipherWrapException(String msg, String apiContext, long errorCode) {
      this(msg, apiContext, errorCode, null);
      this.rootCause = rootCause;
    }

    /**
     * Builds the message as msg plus apiContext and errorCode, e.g. ("No modules...", null, -100)
     * gives "No modules..., apiContext=null, errorCode=-100".
     */
    NCipherWrapException(String msg, String apiContext, long errorCode,
        Throwable e) {
      super(msg + ", apiContext=" + apiContext + ", errorCode=" + errorCode);
      this.apiContext = apiContext;
      this.errorCode = errorCode;
      this.rootCause = e;
    }

    @Override
    public void printStackTrace() {
      printStackTrace(System.err);
    }

    @Override
    public void printStackTrace(PrintStream ps) {
      super.printStackTrace(ps);
      if (rootCause != null) {
        ps.println("nested exception is: ");
        rootCause.printStackTrace(ps);
      }
    }

    @Override
    public void printStackTrace(PrintWriter pw) {
      super.printStackTrace(pw);
      if (rootCause != null) {
        pw.println("nested exception is: ");
        rootCause.printStackTrace(pw);
      }
    }

  }

  /**
   * Session lifecycle values kept in HsmState: init only runs from UNINITIALIZED, close only acts
   * from CONNECTED or INITIALIZED, and FMProcessCmd only sends from INITIALIZED.
   */
  private static int HSM_UNINITIALIZED = 0;
  private static int HSM_CONNECTED = 1;
  private static int HSM_INITIALIZED = 2;
  private static int HSM_CLOSED = 4;

  /**
   * Negative codes kept apart from the state values; HSM_NOT_INITIALIZED is also returned as the
   * result code of every HSM-backed facade call when the session is not ready.
   */
  private static int HSM_INITIALISATION_FAILED = -100;
  private static int HSM_NOT_INITIALIZED = -101;
  /**
   * Buffer sizes for the command that AAL2Hsm builds and the reply copied back from the SEE world;
   * a reply longer than FM_REPLY_SIZE cannot fit in the reply buffer.
   */
  private static final int FM_CMD_SIZE = 1024;
  private static final int FM_REPLY_SIZE = 1024;

  /**
   * Owns one HSM connection, its SecurityWorld and the published SEE world handle. init moves it
   * from UNINITIALIZED to INITIALIZED, and after that goTransact and getSeeWorldId serve commands.
   */
  private static class HsmSession {

    /**
     * Shared instance handed out when the config asks for a single session; NCipherWrap.close
     * never closes it, so it stays open for the life of the JVM once initialized.
     */
    private static final HsmSession singleInstance = new HsmSession(true);
    private int HsmState;
    private boolean isSingleton = false;
    private boolean debug = false;
    /**
     * One-based module number; init turns it into the zero-based index into the array from
     * getModules, so the default picks modules[0].
     */
    private int moduleId = 1;

    private NFConnection conn;
    private PublishedSEEWorld sw = null;
    private SecurityWorld secWorld = null;

    private HsmSession(boolean isSingleton) {
      this.isSingleton = isSingleton;
      HsmState = HSM_UNINITIALIZED;
    }

    HsmSession() {
      this(false);
    }

    static final HsmSession getInstance() {
      return singleInstance;
    }

    /**
     * Connects, checks that the chosen module is usable, opens the SEE world, then loads each
     * configured key blob and sends it to the world as a ticket. Only a session in UNINITIALIZED
     * runs the body, so calling init again on an initialized singleton does nothing; a CLOSED
     * session is never reopened. When an NCipherWrapException escapes, the session is closed and
     * reset to UNINITIALIZED so a later init can retry from the start.
     */
    public void init(TokenPolicyHandler_NCipherHsm cfg,
        VacmanApiFacade_NCipherHsm wrapper) throws NCipherWrapException {
      int moduleIndex = moduleId - 1;

      Module[] modules = null;
      M_CertificateList certList = null;
      boolean debug = false;

      // The state is checked while holding the lock, so only one thread runs the body for a
      // session; the shared singleton opens a single connection.
      synchronized (this) {
        if (HsmState == HSM_UNINITIALIZED) {

          cfg.getUserDataFilename();
          debug = cfg.isSeeDebug();

          try {
            conn = new NFConnection();
            // Marked CONNECTED at once so that close(), called from the catch below, will release
            // this connection if a later step fails.
            HsmState = HSM_CONNECTED;
          } catch (NFException e) {
            throw new NCipherWrapException(
                "Exception occured while setting up connection to the HSM: "
                    + e.getMessage(),
                "NFConnection()", HSM_INITIALISATION_FAILED, e);
          }

          // All later commands go through this SecurityWorld's connection (see goTransact), not
          // through conn directly.
          secWorld = new SecurityWorld(conn, new ConsoleCallBack());
          logger.info("SecurityWorld Created, secWorld=" + secWorld + ", conn="
              + conn);

          try {
            try {
              modules = secWorld.getModules();
            } catch (NFException e) {
              throw new NCipherWrapException(
                  "Exception occured while getting HSM modules: "
                      + e.getMessage(),
                  "SecurityWorld.getModules()", 0, e);
            }

            // A null array is rejected here; an array too short for moduleIndex would instead fail
            // with an index exception that the catch below does not handle.
            if (modules == null) {
              throw new NCipherWrapException(
                  "No modules found in security world", null,
                  HSM_INITIALISATION_FAILED);
            }

            if (!modules[moduleIndex].isUsable()) {
              throw new NCipherWrapException("Specified module ("
                  + moduleId
                  + ") is not in the current world", null,
                  HSM_INITIALISATION_FAILED);
            }

            logger.info("Module (" + moduleId
                + ") is found in the SecurityWorld");
            
            boolean loaded = false;

            // Creation failure is only logged; sw then stays null and each key load below fails
            // inside its own try and is logged, while init still reaches INITIALIZED.
            try {
              sw = new PublishedSEEWorld(secWorld.getConnection(), moduleId,
                  "test");
              logger.info("PublishedSEEWorld created, sw=" + sw);
            } catch (Exception e) {
              logger.info("PublishedSEEWorld cannot be created, sw=" + sw, e);
            }
            
            // Tries key slots 0 through 9 in order; an absent or empty blob is skipped, and a
            // failed slot is logged without stopping the others, because loadKeyAndSendTicket
            // throws NCipherWrapException, which the catch Exception absorbs.
            for (int i=0; i<10; i++) {
              byte[] keyBlob = cfg.getKeyBlob(i);
              if (keyBlob != null && keyBlob.length > 0) {
                try {
                  logger.info("KeyBlob index " + i + " exists, load it to the HSM");
                  loadKeyAndSendTicket(keyBlob, i, modules[moduleIndex], sw.getWorldID());
                } catch (Exception e) {
                  logger.warn("Failed when decoding key blob to byte for keyBlob. " + i + ": " + e.getMessage(), e);
                }
              }
            }
            
            // One extra slot outside the 0..9 range is loaded the same way, with its slot number
            // passed as the key index in the ticket job.
            byte[] keyBlob = cfg.getKeyBlob7fffff();
            if (keyBlob != null && keyBlob.length > 0) {
              try {
                logger.info("KeyBlob index 0x7fffff exists, load it to the HSM");
                loadKeyAndSendTicket(keyBlob, 0x7fffff, modules[moduleIndex], sw.getWorldID());
              } catch (Exception e) {
                logger.warn("Failed when decoding key blob to byte for key keyBlob.7fffff: " + e.getMessage(), e);
              }
            }
            
            // Reached even when some or all key loads failed, since those failures were already
            // absorbed above.
            HsmState = HSM_INITIALIZED;
          } catch (NCipherWrapException e) {
            // The trace is taken before close() because it needs the SEE world while the
            // connection is still open.
            traceToLog();
            close();
            HsmState = HSM_UNINITIALIZED;
            throw e;
          }
        }
      }

    }

    /**
     * Releases conn and the SecurityWorld's connection, then marks the session CLOSED. From any
     * other state it only logs and returns, so calling it twice is harmless.
     */
    void close() {
      try {
        if (HsmState != HSM_CONNECTED && HsmState != HSM_INITIALIZED) {
          logger.info("HsmState is " + HsmState
              + ", not HSM_INITIALIZED, skip closing connection, conn=" + conn);
          return;
        }
        if (conn != null) {
          conn.close(true);
          logger.info("HSM connection close");
        } else {
          logger
              .warn("HsmState is HSM_INITIALIZED, but conn is null. Changing HsmState to HSM_CLOSED");
        }
        // Set before the secWorld connection is closed, so the session is marked CLOSED even if
        // that second close throws HaveOutstandingRequests.
        HsmState = HSM_CLOSED;
        conn = null;

        // close secWorld connection also
        if (secWorld != null && secWorld.getConnection() != null) {
          secWorld.getConnection().close(true);
        }

      } catch (HaveOutstandingRequests e) {
        // Outstanding requests stop the close, but the session is still marked CLOSED and conn
        // dropped so it is not used again.
        logger.warn("Exception happened when closing the nCipher Connection: "
            + e.getMessage(), e);
        HsmState = HSM_CLOSED;
        conn = null;
      }
    }

    /**
     * Guards access to the world ID: callers get an NCipherWrapException with HSM_NOT_INITIALIZED
     * rather than reading sw before init has finished.
     */
    public M_KeyID getSeeWorldId() {
      if (HsmState != HSM_INITIALIZED) {
        throw new NCipherWrapException(
            "HsmState is not initialized, HsmState=" + HsmState, null,
            HSM_NOT_INITIALIZED);
      }
      return sw.getWorldID();
    }

    /**
     * Three steps, each wrapped in its own NCipherWrapException naming the step and key index:
     * load the blob to get a key handle, get a ticket for that handle aimed at the SEE world, then
     * send the ticket and index into the world as a SEEJob.
     */
    private void loadKeyAndSendTicket(byte[] keyBlob, int keyIndex,
        Module module, M_KeyID swID) {

      M_KeyID confKeyHandle = null;
      M_Ticket ticket = null;
      try {
        // The blob is loaded with flags 0; keyIndex is used only in the log and the ticket job.
        confKeyHandle = loadKey(keyBlob, 0, module);
        logger.debug("Key " + keyIndex + " loaded, confKeyHandle = "
            + confKeyHandle.value);
      } catch (Exception e) {
        throw new NCipherWrapException(
            "Exception occured while attempting to load key " + keyIndex
                + " to HSM: " + e.getMessage(), null, 0, e);
      }

      try {
        ticket = keyToTicket(confKeyHandle, swID);
        logger.debug("Ticket created");
      } catch (Exception e) {
        throw new NCipherWrapException(
            "Exception occured while attempting to get a ticket for key "
                + keyIndex + ": "
                + e.getMessage(), null, 0, e);
      }

      try {
        sendTicket(ticket, confKeyHandle, keyIndex, swID);
        logger.debug("Ticket sent");
      } catch (Exception e) {
        throw new NCipherWrapException(
            "Exception occured while attempting to send a ticket for key "
                + keyIndex + ": "
                + e.getMessage(), null, 0, e);
      }
    }

    /**
     * Loads an encrypted key blob onto the module with no separate wrapping key (idkb null) and
     * returns the key handle that the HSM assigned (idka).
     */
    private M_KeyID loadKey(byte[] keyBlob, long flags, Module module)
        throws NFException {
      InputStream input = null;
      M_ByteBlock byteblob = new M_ByteBlock(keyBlob);
      M_KeyID keyID = null;

      // Create a new command.
      M_Command c = new M_Command();

      // Create the arguments to the command.
      M_Cmd_Args_LoadBlob args = new M_Cmd_Args_LoadBlob(flags, module.getID(),
          byteblob);

      // no idkb is given
      args.set_idkb(null);

      // Fill in the command structure (LoadBlob)
      c.cmd = 32;
      c.args = args;

      // Set tag to zero
      c.tag = new M_Tag(0);

      // Transact the command
      M_Reply reply = goTransact(c);

      // goTransact has already rejected a nonzero status, so a null reply body here is reported
      // with the status it came with, which is 0.
      M_Cmd_Reply_LoadBlob loadBlobReply = (M_Cmd_Reply_LoadBlob) reply.reply;
      if (loadBlobReply == null)
        throw new NCipherWrapException("loadBlobReply is null",
            "M_Cmd.LoadBlob", reply.status);

      // Remove the reference to the reply object
      reply = null;
      keyID = loadBlobReply.idka;

      return keyID;
    }

    /**
     * Asks the HSM for a ticket that lets the named SEE world, identified by worldID, use the
     * loaded key handle without the key leaving the module.
     */
    private M_Ticket keyToTicket(M_KeyID key, M_KeyID worldID)
        throws NFException {
      M_Command cmd = new M_Command();

      // Tell the hardserver that we want a ticket (GetTicket)
      cmd.cmd = 100;
      cmd.tag = new M_Tag(0);

      M_Cmd_Args_GetTicket args = new M_Cmd_Args_GetTicket();
      cmd.args = args;
      args.flags = 0;
      args.obj = key;
      // destination is a named SEE world
      args.dest = 4;

      M_TicketDestination_Details_NamedSEEWorld details = new M_TicketDestination_Details_NamedSEEWorld();

      details.world = worldID;
      args.destspec = details;

      M_Reply reply = goTransact(cmd);

      // goTransact throws on a null reply, so this branch is a second check only.
      if (reply == null) {
        throw new NFException("Error with get ticket command");
      }

      M_Cmd_Reply_GetTicket replyTicketInfo = (M_Cmd_Reply_GetTicket) reply.reply;
      if (replyTicketInfo == null)
        throw new NCipherWrapException("replyTicketInfo is null",
            "M_Cmd.GetTicket", reply.status);

      reply = null;

      return replyTicketInfo.ticket;
    }

    /**
     * Sends the marshalled ticket into the SEE world as a job so the world can pick up the key for
     * slot keyIndex. The reply is copied into a local 64-byte buffer and not returned; only a
     * thrown exception tells the caller that the send failed.
     */
    private void sendTicket(M_Ticket ticket, M_KeyID key, int keyIndex,
        M_KeyID worldID) throws NFException {
      M_Command cmd = new M_Command();
      long intKey = 0;
      byte[] ticketBytes = null;
      int replySize = 0;
      byte replyOut[] = new byte[64];
      int mKeyIDFnd = 0;

      // The ticket is marshalled to bytes so that it can travel inside the job's byte block.
      ticketBytes = MarshallContext.marshall(ticket, true);
      byte[] keyBytes = null;
      // job layout: command byte, key index (little endian), ticket
      byte[] jobByte = new byte[ticketBytes.length + 1 + 4];
      // Ticket jobs start with 0x00, while FMProcessCmd jobs start with 0x01.
      jobByte[0] = 0x00;
      // Little-endian split, e.g. keyIndex 0x7fffff gives bytes ff ff 7f 00; a 40-byte ticket then
      // makes a 45-byte job.
      jobByte[1] = (byte) keyIndex;
      jobByte[2] = (byte) (keyIndex >> 8);
      jobByte[3] = (byte) (keyIndex >> 16);
      jobByte[4] = (byte) (keyIndex >> 24);
      System.arraycopy(ticketBytes, 0, jobByte, 5, ticketBytes.length);
      M_ByteBlock bytejobblob = null;
      bytejobblob = new M_ByteBlock(jobByte);
      M_Cmd_Args_SEEJob args = new M_Cmd_Args_SEEJob(
          worldID, bytejobblob);

      // SEEJob
      cmd.cmd = 95;

      cmd.args = args;

      M_Reply reply = goTransact(cmd);

      if (reply == null) {
        throw new NFException("Error with Send ticket command");
      }

      // The SEE world's raw reply comes back in seereply; its length must not exceed replyOut's 64
      // bytes or arraycopy throws, and that exception is wrapped by loadKeyAndSendTicket.
      M_Cmd_Reply_SEEJob replySEEJobInfo = (M_Cmd_Reply_SEEJob) reply.reply;

      System.arraycopy(replySEEJobInfo.seereply.value, 0, replyOut, 0,
          replySEEJobInfo.seereply.value.length);

      replySize = (short) replySEEJobInfo.seereply.value.length;

      reply = null;
    }

    /**
     * Sends one command on the SecurityWorld's connection and returns the reply only if it answers
     * the same command with status 0. Every NFException, including the StatusNotOK raised here,
     * leaves as NCipherWrapException, so callers that catch NFException alone will not see it.
     */
    M_Reply goTransact(M_Command cmd) throws NFException {
      EasyConnection easyConn;
      M_Reply reply;

      try {
        // Wrap the main connection in an easy connection
        easyConn = new EasyConnection(secWorld.getConnection());

        // A fresh EasyConnection wrapper is built for each call over the same underlying
        // connection.
        reply = easyConn.transactChecked(cmd);
        if (reply == null || reply.cmd != cmd.cmd
            || reply.status != 0) {
          throw new StatusNotOK(M_Cmd.toString(cmd.cmd) + " command returned"
              + " status " + M_Status.toString(reply.status));
        }
      } catch (NFException e) {
        throw new NCipherWrapException(
            "Exception occured while setting up connection to the HSM: "
                + e.getMessage(),
            "NFConnection()", HSM_INITIALISATION_FAILED, e);
      }

      cmd = null;
      easyConn = null;

      return reply;
    }

    /**
     * Returns the SEE world's trace text when the debug field is set, otherwise null; a failure to
     * read it is only logged.
     */
    String traceToLog() {
      String trace = null;

      if (this.debug) {
        try {
          trace = sw.traceToString();
          logger.debug("HSM Trace: " + trace);
        } catch (Exception e) {
          logger.info("Failed to acquire HSM trace because " + e.getMessage());
        }
      }

      return trace;
    }
  }

  /**
   * Per-thread handle that ties a config object to a session and forwards built commands to the
   * SEE world.
   */
  private static class NCipherWrap {
    HsmSession hsmSession = null;
    TokenPolicyHandler_NCipherHsm saved_cfg;

    /**
     * Gives the shared singleton or a new private session, following the config's single-session
     * flag; the wrapper argument is not used.
     */
    public static HsmSession getHsmSession(TokenPolicyHandler_NCipherHsm cfg,
        VacmanApiFacade_NCipherHsm wrapper) {
      if (cfg.isHsmUseSingleSession()) {
        return HsmSession.getInstance();
      } else {
        return new HsmSession();
      }

    }

    /**
     * The session is initialized before saved_cfg is set, so a failed init leaves saved_cfg unset
     * and the exception goes to getNCipherWrap.
     */
    public void init(TokenPolicyHandler_NCipherHsm cfg,
        VacmanApiFacade_NCipherHsm wrapper) throws NCipherWrapException {
      this.hsmSession = getHsmSession(cfg, wrapper);
      this.hsmSession.init(cfg, wrapper);
      this.saved_cfg = cfg;
    }

    /**
     * Wraps the first CmdSize bytes of Cmd in a SEEJob tagged 0x01, sends it to the session's SEE
     * world and copies the world's reply into ReplyOut, putting its length in RefReplySize[0].
     * Returns 0 on success or HSM_NOT_INITIALIZED; any other failure is thrown as
     * NCipherWrapException.
     */
    public int FMProcessCmd(byte Cmd[], int CmdSize, byte ReplyOut[],
        int RefReplySize[]) {

      // Checked before building the job so that an uninitialized session gives a return code
      // instead of an exception.
      if (hsmSession.HsmState != HSM_INITIALIZED) {
        return HSM_NOT_INITIALIZED;
      }

      M_Command cmd = new M_Command();
      // One leading tag byte plus the payload, e.g. CmdSize 100 gives a 101-byte job.
      byte[] jobByte = new byte[CmdSize + 1];
      jobByte[0] = 0x01;
      System.arraycopy(Cmd, 0, jobByte, 1, CmdSize);
      M_ByteBlock bytejobblob = null;
      bytejobblob = new M_ByteBlock(jobByte);
      M_Cmd_Args_SEEJob args = new M_Cmd_Args_SEEJob(hsmSession.getSeeWorldId(), bytejobblob);

      // SEEJob
      cmd.cmd = 95;

      cmd.args = args;

      try {
        M_Reply reply = hsmSession.goTransact(cmd);

        M_Cmd_Reply_SEEJob replySEEJobInfo = (M_Cmd_Reply_SEEJob) reply.reply;

        // A reply longer than ReplyOut makes arraycopy throw, which the catch below turns into
        // NCipherWrapException; the incoming RefReplySize[0] is overwritten, not checked.
        System.arraycopy(replySEEJobInfo.seereply.value, 0, ReplyOut, 0,
            replySEEJobInfo.seereply.value.length);

        RefReplySize[0] = (short) replySEEJobInfo.seereply.value.length;

        reply = null;
      } catch (Exception e){
        throw new NCipherWrapException(
                "Exception occured while attempting to send the command", null, 0, e);
      }

      return 0;
    }


    /**
     * Only a private session is closed; the singleton is shared by other threads and stays open.
     * The handle cannot send after this.
     */
    public void close() {
      if (this.hsmSession.isSingleton == false) {
        this.hsmSession.close();
      }
      hsmSession = null;
    }
  }

  /**
   * One AAL2Hsm per thread, so a command built by one thread is sized and decoded on the same
   * instance that built it.
   */
  private static ThreadLocal<AAL2Hsm> aal2HsmThreadLocal = new ThreadLocal<AAL2Hsm>();

  /**
   * Lazily creates this thread's AAL2Hsm on its first use.
   */
  private AAL2Hsm getAal2Hsm() {
    if (aal2HsmThreadLocal.get() == null) {
      aal2HsmThreadLocal.set(new AAL2Hsm());
    }
    return aal2HsmThreadLocal.get();
  }

  /**
   * Holds this thread's NCipherWrap together with the config it was initialized with.
   */
  private static ThreadLocal<NCipherWrap> nCipherWrapThreadLocal = new ThreadLocal<NCipherWrap>();

  /**
   * Returns this thread's NCipherWrap, building and initializing a new one when none exists yet or
   * when cfg is a different object from the saved one (reference comparison, not equals).
   * Initialization errors from the session propagate to the caller.
   */
  private NCipherWrap getNCipherWrap(TokenPolicyHandler_NCipherHsm cfg) {
    if (nCipherWrapThreadLocal.get() == null) {
      logger.info("ew is null ");
    }
    if (nCipherWrapThreadLocal.get() != null
        && nCipherWrapThreadLocal.get().saved_cfg != cfg) {
      logger.info("saved_cfg != cfg ");
    }

    // A replaced wrap is dropped without close(), so a private session it held is not closed here.
    if (nCipherWrapThreadLocal.get() == null || nCipherWrapThreadLocal.get().saved_cfg != cfg) {
      NCipherWrap nCipherWrap = new NCipherWrap();
      nCipherWrap.init(cfg, this);
      nCipherWrapThreadLocal.set(nCipherWrap);
    }

    return nCipherWrapThreadLocal.get();
  }

  public String[] dpxInit(ITokenPolicyHandler h,
      String FileName, String InitKey) {
    return getAal2Hsm().AAL2DPXInit(FileName, InitKey);
  }

  public String[] dpxInitEx(ITokenPolicyHandler h,
      String FileName, String InitKey, String OperKey,
      String AdminKey) {
    return getAal2Hsm().AAL2DPXInitEx(FileName, InitKey, OperKey, AdminKey);
  }

  public Digipass dpxGetToken(String appliName, KernelParms RunParms) {
    return getAal2Hsm().AAL2DPXGetToken(appliName, RunParms);
  }

  public Digipass dpxGetTokenBlobs(int appliCount, KernelParms RunParms) {
    return getAal2Hsm().AAL2DPXGetTokenBlobs((short)appliCount, RunParms);
  }

  /**
   * Goes through reflection, so a missing getAppliCount on AAL2Hsm shows up as
   * JavaRuntimeException at call time.
   */
  public int dpxGetAppliCount() {
    return ((Number)invokeAAL2Wrap(getAal2Hsm(), "getAppliCount", new Class[]{},
        new Object[]{})).intValue();
  }

  public int dpxGetTokenCount() {
    return getAal2Hsm().getTokenCount();
  }

  public String dpxGetErrorMsg(int dpxErrorCode) {
    return getAal2Hsm().AAL2DPXGetErrorMsg(dpxErrorCode);
  }

  public String getLastError() {
    return getAal2Hsm().getLastError();
  }

  public int getRetCode() {
    return getAal2Hsm().getRetCode();
  }

  public String getStringReturnHostCode() {
    return getAal2Hsm().getStringReturnHostCode();
  }

  public String getStringConfirmationCode() {
    return getAal2Hsm().getStringConfirmationCode();
  }

  public String getStringResponse() {
    return getAal2Hsm().getStringResponse();
  }

  public int dpxClose() {
    return getAal2Hsm().AAL2DPXClose();
  }

  /**
   * Re-encrypts a token blob inside the HSM: AAL2Hsm builds the migrate command into bCmd,
   * FMProcessCmd runs it in the SEE world, and the reply is decoded back into DPData. A nonzero
   * code from any step is returned at once and later steps are skipped.
   */
  public int migrateBlob(ITokenPolicyHandler h, byte[] DPData,
      KernelParms KParms, String DecryptionKeyName, String DecryptionKeyIV, String DecryptionKeyKCV,
      String EncryptionKeyName, String EncryptionKeyIV) {
    byte bCmd[] = new byte[FM_CMD_SIZE];
    byte bReply[] = new byte[FM_REPLY_SIZE];

    int ret = getAal2Hsm().AAL2GenMigrateBlobCmd(bCmd, FM_CMD_SIZE, DPData,
        KParms, DecryptionKeyName, DecryptionKeyIV, DecryptionKeyKCV, EncryptionKeyName, EncryptionKeyIV);
    // On a nonzero code nothing has been sent to the HSM, so DPData is left untouched.
    if (ret != 0)
      return ret;

    // Send bCmd to HSM and get back the reply in bReply
    TokenPolicyHandler_NCipherHsm cfg = (TokenPolicyHandler_NCipherHsm) h;
    // Starts at the buffer size; FMProcessCmd replaces it with the real reply length.
    int refReplySize[] = new int[] { FM_REPLY_SIZE };
    // The command length comes from GetIntCmdSize on the same per-thread AAL2Hsm that just filled
    // bCmd, not from FM_CMD_SIZE.
    ret = getNCipherWrap(cfg).FMProcessCmd(bCmd, getAal2Hsm()
        .GetIntCmdSize(), bReply, refReplySize);
    if (ret != 0)
      return ret;

    ret = getAal2Hsm().AAL2ProcMigrateBlobReply(bReply, refReplySize[0], DPData);
    return ret;
  }

  public String[] dpxGetTransportKeyNameAndKCV() {
    return new String[] { getAal2Hsm().GetTransportKeyName(), getAal2Hsm().GetTransportKeyKCV() };
  }

  /**
   * Same migration, with the storage key name and IV from the config as the target key. A blank
   * (whitespace-only) decryption key name clears all three decryption values to null, e.g. "  "
   * for the name makes the name, IV and KCV all null; a null name is passed through unchanged.
   */
  public int migrateBlob(ITokenPolicyHandler h, byte[] DPData,
      KernelParms KParms, String DecryptionKeyName, String DecryptionKeyIV, String DecryptionKeyKCV) {
    String defaultDecryptionKeyName = DecryptionKeyName;
    String defaultDecryptionKeyIV = DecryptionKeyIV;
    String defaultDecryptionKeyKCV = DecryptionKeyKCV;
    if (defaultDecryptionKeyName != null && defaultDecryptionKeyName.trim().length() == 0) {
      defaultDecryptionKeyName = null;
      defaultDecryptionKeyIV = null;
      defaultDecryptionKeyKCV = null;
    }
    TokenPolicyHandler_NCipherHsm cfg = (TokenPolicyHandler_NCipherHsm) h;
    String defaultEncryptionKeyName = cfg.getHsmStorageKeyName();
    String defaultEncryptionKeyIV = cfg.getHsmStorageKeyIV();
    return migrateBlob(cfg, DPData, KParms, defaultDecryptionKeyName,
        defaultDecryptionKeyIV, defaultDecryptionKeyKCV, defaultEncryptionKeyName, defaultEncryptionKeyIV);
  }

  /**
   * Migrates from the library's transport key to the configured storage key; the IV is always
   * null, and a blank transport key name clears the name and KCV to null as well.
   */
  public int dpxMigrateBlobUsingDefaultKeys(ITokenPolicyHandler h,
      byte[] DPData, KernelParms KParms) {
    String defaultDecryptionKeyName = getAal2Hsm().GetTransportKeyName();
    String defaultDecryptionKeyIV = null;
    String defaultDecryptionKeyKCV = getAal2Hsm().GetTransportKeyKCV();

    if (defaultDecryptionKeyName != null
        && defaultDecryptionKeyName.trim().length() == 0) {
      defaultDecryptionKeyName = null;
      defaultDecryptionKeyIV = null;
      defaultDecryptionKeyKCV = null;
    }
    TokenPolicyHandler_NCipherHsm cfg = (TokenPolicyHandler_NCipherHsm) h;
    String defaultEncryptionKeyName = cfg.getHsmStorageKeyName();
    String defaultEncryptionKeyIV = cfg.getHsmStorageKeyIV();
    return migrateBlob(h, DPData, KParms,
        defaultDecryptionKeyName, defaultDecryptionKeyIV, defaultDecryptionKeyKCV, defaultEncryptionKeyName, defaultEncryptionKeyIV);
  }

  public DigipassInfo aal2GetTokenInfo(byte[] DPData, KernelParms KParms) {
    return getAal2Hsm().AAL2GetTokenInfo(DPData, KParms);
  }

  public int aal2GetTokenProperty(byte[] DPData, KernelParms KParms,
      int Property, byte[] Value) {
    return getAal2Hsm().AAL2GetTokenProperty(DPData, KParms, Property, Value);
  }

  public int aal2SetTokenProperty(byte[] DPData, KernelParms KParms,
      int Property, int Value) {
    return getAal2Hsm().AAL2SetTokenProperty(DPData, KParms, Property, Value);
  }

  public String aal2GetTokenSingleInfo(byte[] DPData, KernelParms KParms, int field) {
    return getAal2Hsm().AAL2GetTokenSingleInfo(DPData, KParms, field);
  }

  public int aal2ResetTokenInfo(byte[] DPData, KernelParms KParms) {
    return getAal2Hsm().AAL2ResetTokenInfo(DPData, KParms);
  }

  /**
   * Changes the static password through the HSM with the same build, send and decode steps,
   * encrypting with the configured storage key name and IV; the decoded reply updates DPData in
   * place.
   */
  public int aal2ChangeStaticPassword(ITokenPolicyHandler h, byte[] DPData,
      KernelParms KParms, String oldPassword,
      String newPassword) {
    byte bCmd[] = new byte[FM_CMD_SIZE];
    byte bReply[] = new byte[FM_REPLY_SIZE];

    // Get bCmd
    int ret;
    TokenPolicyHandler_NCipherHsm cfg = (TokenPolicyHandler_NCipherHsm) h;
    ret = getAal2Hsm().AAL2GenChangeStaticPasswordCmd(bCmd, FM_CMD_SIZE,
        DPData, KParms, cfg.getHsmStorageKeyName(), cfg.getHsmStorageKeyIV(), oldPassword, newPassword);
    if (ret != 0)
      return ret;

    // Send bCmd to HSM and get back the reply in bReply
    int refReplySize[] = new int[] { FM_REPLY_SIZE };
    ret = getNCipherWrap(cfg).FMProcessCmd(bCmd, getAal2Hsm()
        .GetIntCmdSize(), bReply, refReplySize);
    if (ret != 0)
      return ret;

    // Process bReply
    ret = getAal2Hsm().AAL2ProcChangeStaticPasswordReply(
        bReply, refReplySize[0], DPData);
    return ret;
  }

  /**
   * Same three steps as the other HSM calls, but the command is built with its last three
   * arguments set to null and without KParms.
   */
  public int aal2ResetStaticPassword(ITokenPolicyHandler h, byte[] DPData,
      KernelParms KParms) {
    byte bCmd[] = new byte[FM_CMD_SIZE];
    byte bReply[] = new byte[FM_REPLY_SIZE];
    int ret = getAal2Hsm().AAL2GenResetStaticPasswordCmd(bCmd, FM_CMD_SIZE,
        DPData, null, null, null);
    if (ret != 0)
      return ret;

    // Send bCmd to HSM and get back the reply in bReply
    int refReplySize[] = new int[] { FM_REPLY_SIZE };
    TokenPolicyHandler_NCipherHsm cfg = (TokenPolicyHandler_NCipherHsm) h;
    ret = getNCipherWrap(cfg).FMProcessCmd(bCmd, getAal2Hsm()
        .GetIntCmdSize(), bReply, refReplySize);
    if (ret != 0)
      return ret;

    // Process bReply
    ret = getAal2Hsm().AAL2ProcResetStaticPasswordReply(bReply, refReplySize[0],
        DPData);
    return ret;
  }

  /**
   * Generates a password in the HSM for the token in DPData with the configured storage key and
   * the given challenge; a nonzero code from any step is returned as is.
   */
  public int aal2GenPassword(ITokenPolicyHandler h, byte[] DPData,
      KernelParms KParms, String challenge) {
    byte bCmd[] = new byte[FM_CMD_SIZE];
    byte bReply[] = new byte[FM_REPLY_SIZE];

    // Get bCmd
    int ret;
    TokenPolicyHandler_NCipherHsm cfg = (TokenPolicyHandler_NCipherHsm) h;
    ret = getAal2Hsm().AAL2GenGenPasswordCmd(bCmd, FM_CMD_SIZE, DPData, KParms,
        cfg.getHsmStorageKeyName(), cfg.getHsmStorageKeyIV(), challenge);
    if (ret != 0)
      return ret;

    // Send bCmd to HSM and get back the reply in bReply
    int refReplySize[] = new int[] { FM_REPLY_SIZE };
    ret = getNCipherWrap(cfg).FMProcessCmd(bCmd, getAal2Hsm()
        .GetIntCmdSize(), bReply, refReplySize);
    if (ret != 0)
      return ret;

    // Process bReply
    ret = getAal2Hsm().AAL2ProcGenPasswordReply(bReply, refReplySize[0], DPData);
    return ret;
  }

  /**
   * Computed by AAL2Hsm alone, without a round trip to the HSM.
   */
  public String aal2GenerateChallenge(ITokenPolicyHandler h,
      byte[] DPData, KernelParms KParms) {
    return getAal2Hsm().AAL2GenerateChallenge(DPData, KParms);
  }

  /**
   * Verifies a password in the HSM; the decoded reply writes the updated token state back into
   * DPData, so callers should store DPData after each call. Returns 0 when verification succeeds.
   */
  public int aal2VerifyPassword(ITokenPolicyHandler h, byte[] DPData,
      KernelParms KParms, String Password, String Challenge) {
    byte bCmd[] = new byte[FM_CMD_SIZE];
    byte bReply[] = new byte[FM_REPLY_SIZE];

    // Get bCmd
    int ret;
    TokenPolicyHandler_NCipherHsm cfg = (TokenPolicyHandler_NCipherHsm) h;
    ret = getAal2Hsm().AAL2GenVerifyPasswordCmd(bCmd, FM_CMD_SIZE, DPData,
        KParms, cfg.getHsmStorageKeyName(), cfg.getHsmStorageKeyIV(), Password, Challenge);
    if (ret != 0)
      return ret;

    // Send bCmd to HSM and get back the reply in bReply
    int refReplySize[] = new int[] { FM_REPLY_SIZE };
    ret = getNCipherWrap(cfg).FMProcessCmd(bCmd, getAal2Hsm()
        .GetIntCmdSize(), bReply, refReplySize);
    if (ret != 0)
      return ret;

    // Process bReply
    ret = getAal2Hsm().AAL2ProcVerifyPasswordReply(bReply, refReplySize[0], DPData);
    return ret;
  }

  /**
   * Verifies a signature over SignedDataFields in the HSM with the configured storage key;
   * FieldCount and DeferredSignatureData are passed to the command builder as they are.
   */
  public int aal2VerifySignature(ITokenPolicyHandler h, byte[] DPData,
      KernelParms KParms, String Signature, String[] SignedDataFields,
      int FieldCount, int DeferredSignatureData) {
    byte bCmd[] = new byte[FM_CMD_SIZE];
    byte bReply[] = new byte[FM_REPLY_SIZE];

    // Get bCmd
    int ret;
    TokenPolicyHandler_NCipherHsm cfg = (TokenPolicyHandler_NCipherHsm) h;
    ret = getAal2Hsm().AAL2GenVerifySignatureCmd(bCmd, FM_CMD_SIZE, DPData,
        KParms, cfg.getHsmStorageKeyName(), cfg.getHsmStorageKeyIV(), Signature, SignedDataFields, FieldCount,
        DeferredSignatureData);
    if (ret != 0)
      return ret;

    // Send bCmd to HSM and get back the reply in bReply
    int refReplySize[] = new int[] { FM_REPLY_SIZE };
    ret = getNCipherWrap(cfg).FMProcessCmd(bCmd, getAal2Hsm()
        .GetIntCmdSize(), bReply, refReplySize);
    if (ret != 0)
      return ret;

    // Process bReply
    ret = getAal2Hsm().AAL2ProcVerifySignatureReply(bReply, refReplySize[0], DPData);
    return ret;
  }

  public int aal2GenActivationCodeEx(byte[] DPData, KernelParms RunParms,
      String StaticVectorIn, String QAKey, String Alea,
      byte[] ActivationFormat, byte[] SNsuffix, byte[] Acode) {
    throw new SystemException.JavaRuntimeException.MethodNotSupported();
  }

  /**
   * Returns null for every failed step, so a caller gets no error code from this method, only the
   * decoded unlock string on success.
   */
  public String aal2Unlock(ITokenPolicyHandler h, byte[] DPData,
      KernelParms KParms, String challenge) {
    byte bCmd[] = new byte[FM_CMD_SIZE];
    byte bReply[] = new byte[FM_REPLY_SIZE];

    // Get bCmd
    int ret;
    TokenPolicyHandler_NCipherHsm cfg = (TokenPolicyHandler_NCipherHsm) h;
    ret = getAal2Hsm().AAL2GenUnlockCmd(bCmd, FM_CMD_SIZE, DPData, KParms,
        cfg.getHsmStorageKeyName(), cfg.getHsmStorageKeyIV(), challenge);
    if (ret != 0)
      return null;

    // Send bCmd to HSM and get back the reply in bReply
    int refReplySize[] = new int[] { FM_REPLY_SIZE };
    ret = getNCipherWrap(cfg).FMProcessCmd(bCmd, getAal2Hsm()
        .GetIntCmdSize(), bReply, refReplySize);
    if (ret != 0)
      return null;

    // Process bReply
    return getAal2Hsm().AAL2ProcUnlockReply( bReply, refReplySize[0], DPData);
  }

  /**
   * JVM-wide switch shared by all threads: once the native sync path throws, every later call goes
   * straight to the two-verify emulation.
   */
  static boolean isSupported_AAL2SyncTokenAndHost = true;

  /**
   * Synchronizes the token with the host from two password/challenge pairs, first through the
   * HSM's native sync command and, when that throws, by verifying the passwords in turn. DPData is
   * updated in place, and 0 means success.
   */
  public int aal2SyncTokenAndHost(ITokenPolicyHandler h, byte[] digipassData,
      KernelParms KParms, String password1, String challenge1, String password2,
      String challenge2) {

    // Try AAL2SyncTokenAndHost first; if it is not supported, emulate it by
    // verifying the two passwords in turn

    TokenPolicyHandler_NCipherHsm cfg = (TokenPolicyHandler_NCipherHsm) h;
    // Parameter 0 holds the time window; its original value is kept so each path can put it back.
    int orgITimeWindow = KParms.getParm(0); // ITimeWindow
    int iTimeWindowForSync = cfg.getITimeWindowForSyncTokenEmulation();
    Integer retVal = null;
    int ret = 0;
    // Every path inside the try returns, so the code after this block runs only when the native
    // path threw or was already disabled.
    if (isSupported_AAL2SyncTokenAndHost) {
      try {
        // The native command is built with the sync window in place; the finally below restores
        // the original window on every return or exception.
        KParms.setParm(0, iTimeWindowForSync);

        byte bCmd[] = new byte[FM_CMD_SIZE];
        byte bReply[] = new byte[FM_REPLY_SIZE];

        // Get bCmd
        ret = getAal2Hsm().AAL2GenSyncTokenAndHostCmd(bCmd, FM_CMD_SIZE, digipassData,
            KParms, cfg.getHsmStorageKeyName(), cfg.getHsmStorageKeyIV(), password1, challenge1, password2,
            challenge2);
        if (ret != 0)
          return ret;
        ;

        // Send bCmd and get back the reply in bReply
        int refReplySize[] = new int[] { FM_REPLY_SIZE };
        ret = getNCipherWrap(cfg).FMProcessCmd(bCmd, getAal2Hsm()
            .GetIntCmdSize(), bReply, refReplySize);
        if (ret != 0)
          return ret;
        ;

        // Process bReply
        ret = getAal2Hsm().AAL2ProcSyncTokenAndHostReply(bReply, refReplySize[0], digipassData);
        return ret;
      } catch (Exception uoe) {
        logger
            .warn(
                "UAS-TM-VASCO: Method not supported, system will simulate, methodName=AAL2SyncTokenAndHost",
                uoe);
        // Any exception disables the native path, including an HSM that is only temporarily not
        // initialized, since the exception type is not checked.
        isSupported_AAL2SyncTokenAndHost = false;
      } finally {
        KParms.setParm(0, orgITimeWindow);
      }
    }
    // retVal is never assigned, so this condition holds every time execution gets here.
    if (isSupported_AAL2SyncTokenAndHost == false || retVal == null) {
      byte[] backupDigipassData = null;
      // With a window above 1 the first verification just runs with the wider window. Otherwise
      // the token info is reset after backing up the blob, e.g. a configured window of 1 takes the
      // reset-and-backup path.
      if (iTimeWindowForSync > 1) {

        KParms.setParm(0, iTimeWindowForSync);
      } else {
        backupDigipassData = digipassData.clone();
        aal2ResetTokenInfo(digipassData, KParms);
      }

      ret = aal2VerifyPassword(h, digipassData, KParms, password1, challenge1);
      // Only the first password uses the wide window; the second is checked with the original
      // window so it must match closely after the first moved the token forward.
      if (iTimeWindowForSync > 1) {
        KParms.setParm(0, orgITimeWindow);
      }
      // Success needs both verifications to return 0; the first failing code is what gets
      // returned.
      if (ret == 0) {
        ret = aal2VerifyPassword(h, digipassData, KParms, password2, challenge2);
        if (ret == 0) {
          return ret;
        }
      }
      // The backup exists only on the reset path, so only then is the blob put back after a
      // failure; on the wide-window path a failed attempt keeps whatever the verifications wrote
      // into the blob.
      if (backupDigipassData != null) {
        System.arraycopy(backupDigipassData, 0, digipassData, 0,
            backupDigipassData.length);
      }
    }
    return ret;
  }

  public int aal2VerifyPasswordEs(ITokenPolicyHandler h, byte[] DPData,
      KernelParms RunParms, String Password, String Challenge,
      String ServerPublicKey) {
    throw new SystemException.JavaRuntimeException.MethodNotSupported();
  }

  public int aal2ChangeEncryptedStaticPassword(ITokenPolicyHandler h,
      byte[] DPData, KernelParms RunParms, String Challenge, String CESPR) {
    throw new SystemException.JavaRuntimeException.MethodNotSupported();
  }

  public int aal2ChangeEncryptedStaticPasswordEs(ITokenPolicyHandler h,
      byte[] DPData, KernelParms RunParms, String Challenge, String CESPR,
      String ServerPublicKey) {
    throw new SystemException.JavaRuntimeException.MethodNotSupported();
  }

  public int aal2MxGenAuthChar(byte[] DPData, KernelParms RunParms,
      int MXCardSequenceNumber, int RowIndex, int ColIndex) {
    return getAal2Hsm().AAL2MXGenAuthChar(DPData, RunParms, MXCardSequenceNumber, RowIndex, ColIndex);
  }

  public String aal2MxGenerateChallenge(byte[] DPData, KernelParms RunParms,
      int MXCardSequenceNumber, int RowsNumber, int ColumnsNumber, int SecurityLevel) {
    return getAal2Hsm().AAL2MXGenerateChallenge(DPData, RunParms, MXCardSequenceNumber, RowsNumber, ColumnsNumber, SecurityLevel);
  }

  public int aal2MxVerifyPassword(byte[] DPData, KernelParms RunParms, int MXCardSequenceNumber,
      String Password, String Challenge) {
    throw new SystemException.JavaRuntimeException.MethodNotSupported();
  }

  public int aal2GenActivationCodeXErc(byte[][] DPData_Table,
      short Appli_Count, KernelParms KParms, String StaticVectorIn, String SharedData,
      String Alea, int activationFlag, byte[] SerialNumberSuffix, byte[] XFAD,
      byte[] XERC) {
    throw new SystemException.JavaRuntimeException.MethodNotSupported();
  }

  public int aaL2VerifyEMVCAPMode1(byte[] DPData, KernelParms KParms,
      String Password, String Challenge, String Amount, String Currency) {
    throw new SystemException.JavaRuntimeException.MethodNotSupported();
  }

  public int aaL2VerifyEMVCAPMode2(byte[] DPData, KernelParms KParms,
      String Password, String[] SignedDataFields, int TDSFlag) {
    throw new SystemException.JavaRuntimeException.MethodNotSupported();
  }

  public int aaL2VerifyEMVCAPMode3(byte[] DPData, KernelParms KParms,
      String Password, String Challenge) {
    throw new SystemException.JavaRuntimeException.MethodNotSupported();
  }

  /**
   * Each aal2SyncTokenBlob overload hands two to eight blobs straight to the matching AAL2Hsm
   * overload, with no HSM round trip.
   */
  public int aal2SyncTokenBlob(byte[] DPData1,
      byte[] DPData2, KernelParms KParms) {
    return getAal2Hsm().AAL2SyncTokenBlob(DPData1, DPData2, KParms);
  }

  public int aal2SyncTokenBlob(byte[] DPData1,
      byte[] DPData2, byte[] DPData3,
      KernelParms KParms) {
    return getAal2Hsm().AAL2SyncTokenBlob(
        DPData1, DPData2, DPData3, KParms);
  }

  public int aal2SyncTokenBlob(byte[] DPData1,
      byte[] DPData2, byte[] DPData3,
      byte[] DPData4, KernelParms KParms) {
    return getAal2Hsm().AAL2SyncTokenBlob(DPData1, DPData2,
        DPData3, DPData4, KParms);
  }

  public int aal2SyncTokenBlob(byte[] DPData1,
      byte[] DPData2, byte[] DPData3,
      byte[] DPData4, byte[] DPData5,
      KernelParms KParms) {
    return getAal2Hsm().AAL2SyncTokenBlob(DPData1, DPData2,
        DPData3, DPData4, DPData5, KParms);
  }

  public int aal2SyncTokenBlob(byte[] DPData1,
      byte[] DPData2, byte[] DPData3,
      byte[] DPData4, byte[] DPData5,
      byte[] DPData6, KernelParms KParms) {
    return getAal2Hsm().AAL2SyncTokenBlob(DPData1,
        DPData2, DPData3, DPData4,
        DPData5, DPData6, KParms);
  }

  public int aal2SyncTokenBlob(byte[] DPData1,
      byte[] DPData2, byte[] DPData3,
      byte[] DPData4, byte[] DPData5,
      byte[] DPData6, byte[] DPData7,
      KernelParms KParms) {
    return getAal2Hsm().AAL2SyncTokenBlob(DPData1,
        DPData2, DPData3, DPData4,
        DPData5, DPData6, DPData7,
        KParms);
  }

  public int aal2SyncTokenBlob(byte[] DPData1,
      byte[] DPData2, byte[] DPData3,
      byte[] DPData4, byte[] DPData5,
      byte[] DPData6, byte[] DPData7,
      byte[] DPData8, KernelParms KParms) {
    return getAal2Hsm().AAL2SyncTokenBlob(DPData1,
        DPData2, DPData3, DPData4,
        DPData5, DPData6, DPData7,
        DPData8, KParms);
  }

}
