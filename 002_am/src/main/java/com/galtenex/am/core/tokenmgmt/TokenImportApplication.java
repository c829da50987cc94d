/*
 * Imports token seed records and PIN files into token stores. It also moves tokens between token
 * groups in bulk and deletes tokens by serial range. Seed parsing goes to a vendor handler chosen
 * by vendor id; the import methods then create or edit one Token per record, authorize it, save it
 * with its serialized security data, link it to a batch and optional group, and report token
 * events. The longer bulk operations report progress and a result through a job, and the three
 * thread-based ones register that job in the EhCache job repository before starting a named
 * thread, so callers can poll it by the returned id. Per-call state lives in local maps;
 * thread-local client info taken from params is cleared only at the end of importTokenSeeds.
 */
package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.IUseCase;
import com.galtenex.am.core.CommandResult;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IProgressListener;
import com.galtenex.am.core.IResponse;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.auth.Challenge;
import com.galtenex.am.core.event.EventResult;
import com.galtenex.am.core.impl.EhCacheJobRepository;
import com.galtenex.am.core.impl.GenericRepository;
import com.galtenex.am.core.impl.Job;
import com.galtenex.am.core.impl.TwoWayRelation;
import com.galtenex.am.core.util.JSONUtil;
import com.galtenex.am.core.util.StopWatch;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.bean.AdminOperationTO;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.dto.bean.ChallengeTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.bean.ImportTokenPinResultTO;
import com.galtenex.am.dto.bean.JobTO;
import com.galtenex.am.dto.bean.ReassignTokenGroupResultTO;
import com.galtenex.am.dto.bean.TokenConsts;
import com.galtenex.am.dto.bean.TokenPinTO;
import com.galtenex.am.dto.bean.TokenTO;
import com.galtenex.am.dto.exception.AuthenticationException;
import com.galtenex.am.dto.exception.AuthorizationException;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.dto.exception.QueryException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.dto.exception.TokenException;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.BulkJobContext;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.server.ThreadLocalClientInfo;
import com.galtenex.am.util.MapUtil;
import com.galtenex.am.util.Preconditions;
import com.galtenex.am.util.QueryUtil;
import com.galtenex.am.util.UUIDUtil;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * TokenImportApplication class - a token import use case which stores token import,
 * group assignment and deletion methods.
 */
public class TokenImportApplication implements IUseCase {

    /** The logger */
    private static final Logger logger = Logger.getLogger(TokenImportApplication.class);

    /** The server context */
    private final IServerContext serverContext = J2seServerContext.getInstance();

    /** Generic repository */
    private final GenericRepository gr = GenericRepository.getInstance();

    /**
     * Creates a new token via the token factory.
     * @param session
     * @param storeId - store id
     * @param vendorId - Security Vendor
     * @param tokenId - new Token id
     * @param policy - TokenPolicy policy
     * @param inputSeeds - inputSeeds
     * @param params - Map
     * @return Token token object
     */
    private Token prepareNewToken(ISession session, String storeId, String vendorId,
            String tokenId, ITokenPolicy policy, String[] inputSeeds,
            Map params) throws UpdateException {
      // Creation is left entirely to the TokenFactory singleton, and the session is not passed on.
      // Callers pass null seeds, so the security data is set later from the vendor handler's
      // serialized form, and the token returned here is not yet saved.
      return TokenFactory.getInstance().newToken(tokenId, storeId,
              vendorId, policy, inputSeeds, params);
    }

    // looks the token up in the cache first, then in the store handler
    private Token editToken(ISession session,ITokenStoreHandler h, String uuid,boolean withSecurityData, Map<String,Token> cache) {
      // A null cache makes every call go to the store handler. With a cache, a second request for
      // the same UUID within one import returns the same Token instance, so changes made earlier
      // in the run are kept instead of being reloaded.
      Token t = null;
      if(cache !=null) t = cache.get(uuid) ;
      if(t==null) {
        t = h.findTokenByUUID(session,uuid,withSecurityData);
        // A UUID the store cannot resolve is an error here, never a null result.
        if (t==null) throw new QueryException.ObjectNotFound();
        if(cache!=null)cache.put(uuid, t) ;
      }
      return t;
    }

    /**
     * Read Token seed file.
     * @param session - ISession
     * @param vendor - Vendor
     * @param batchUUID - batchUUID
     * @param fileName - Token seed file name
     * @param initKey - init key
     * @param operKey - operator key
     * @param adminKey - operator admin key
     *
     * @return list of tokens
     * @throws TokenException
     */
    public List<TokenTO> readTokenSeedFile(ISession session, String vendor,
            String batchUUID,String fileName,
            String initKey, String operKey, String adminKey,
            Map<String,String> params)
            throws TokenException {
      // Resolves the optional batch from the cached object repository, then lets the vendor
      // handler parse the file. A batchUUID that is blank after trimming passes a null batch to
      // the handler.
      TokenBatch batch = null;
      try {
        if (!TypeUtil.stringEmpty(batchUUID,true)) {
            batch = (TokenBatch) serverContext.getCachedObjectRepository().getObjectByUUID(batchUUID);
            if (batch == null) {
                // The not-found query error becomes a TokenException with the same code and
                // message, so callers only have to handle the declared checked exception.
                QueryException q = new QueryException.ObjectNotFound("Token batch not found for uuid=" +batchUUID);
                throw new TokenException(q.getCode(), q.getMessage());
            }
        }
        // A map supplied by the caller is changed in place: vendorId is added, so the handler
        // receives the vendor inside the same map.
        params=params==null?new HashMap< String, String>():params;
        params.put("vendorId", vendor);
        return TokenServiceImpl.TokenVendorHandlerFactory.getHandler(vendor,null).readTokenSeedFile(batch,fileName,initKey,operKey,adminKey,params);
      } catch (TokenException e) {
          throw e;
      } catch (Exception ex) {
          throw new BaseRuntimeException(ex.getMessage(),ex);
      }
    }

    /**
     * Read Token seed file.
     * @param session
     * @param vendor
     * @param batchUUID
     * @param reader
     * @param initKey
     * @param operKey
     * @param adminKey
     * @param params
     * @return list of tokens
     * @throws TokenException
     */
    public List<TokenTO> readTokenSeedFile(ISession session, String vendor,
            String batchUUID,Reader reader,
            String initKey, String operKey, String adminKey,
            Map<String,String> params)
            throws TokenException {
      // Same batch lookup and parameter handling as the file-name overload, but the seeds come
      // from an open Reader, which only handlers implementing ReadTokenSeedsFromReader can
      // consume.
      TokenBatch batch = null;
      try {
        if (!TypeUtil.stringEmpty(batchUUID,true)) {
            batch = (TokenBatch) serverContext.getCachedObjectRepository().getObjectByUUID(batchUUID);
            if (batch == null) {
                QueryException q = new QueryException.ObjectNotFound("Token batch not found for uuid=" +batchUUID);
                throw new TokenException(q.getCode(), q.getMessage());
            }
        }
        params=params==null?new HashMap< String, String>():params;
        params.put("vendorId", vendor);
        ITokenVendorHandler h =TokenServiceImpl.TokenVendorHandlerFactory.getHandler(vendor,null); 
        // A handler without the reader capability fails here with a TokenException, before
        // anything is read from the reader.
        if(!(h instanceof ITokenVendorHandler.ReadTokenSeedsFromReader)){
          throw new TokenException("Handler " + h + " is does not implement ITokenVendorHandler.ReadTokenSeedsFromReader");
        }
        
        return ((ITokenVendorHandler.ReadTokenSeedsFromReader)h).readTokenSeeds(batch,  reader, initKey,  operKey,  adminKey, params);
      }catch (TokenException e) {
          throw e;
      } catch (Exception ex) {
          throw new BaseRuntimeException(ex.getMessage(),ex);
      }
    }

    /**
     * Import of external token seed file:
     * - tokens are NOT added to any user account
     *
     * @param session
     * @param storeId
     * @param vendor
     * @param fileName
     * @param initKey
     * @param operKey
     * @param adminKey
     * @param params
     *          - input parameters. The following values are used
     *          - readOnly, true, optional
     *          - batchUUID token batch UUID, optional
     *          - groupUUID group UUID, optional
     * @throws TokenException
     * @throws AuthenticationException
     */
    public List<Token> importTokenSeedFile(ISession session,
            String storeId,String vendor,
            String fileName, String initKey, String operKey, String adminKey,
            Map<String,String> params)
    throws TokenException, AuthenticationException
    {

      // Read-only mode is on only for the exact lowercase string true; TRUE, another value or a
      // null map leave it off.
      boolean isReadOnly="true".equals(params==null?null:params.get("readOnly"));
      TokenBatch batch = null;String batchUUID = params==null?null:params.get("batchUUID");
      if(batchUUID!=null && batchUUID.length()>0){
        // Batch and group are loaded through QueryUtil here, while importTokenSeeds uses the
        // cached repository and the generic repository. If either object is missing, the import
        // stops before the file is read.
        batch = (TokenBatch) QueryUtil.getCompleteObject( batchUUID);
        if(batch==null){
            QueryException q = new QueryException.ObjectNotFound("Token batch not found for uuid=" +batchUUID);
            throw new TokenException(q.getCode(), q.getMessage());
        }
      }

      TokenGroup group = null;
      String grpUUID = params==null?null:params.get("groupUUID");
      if(grpUUID!=null && grpUUID.length()>0){
        group = (TokenGroup) QueryUtil.getCompleteObject(grpUUID );
        if(group==null){
            QueryException q = new QueryException.ObjectNotFound("Token group not found for uuid=" +grpUUID);
            throw new TokenException(q.getCode(), q.getMessage());
        }
      }
      // All seed records are read before any token is touched, so a parse failure leaves the
      // stores unchanged.
      Collection<TokenTO> toks = readTokenSeedFile(session,vendor,batchUUID,fileName,
          initKey,operKey,adminKey,params);

      ArrayList<String> tokenUUIDs= new ArrayList<String>();

      // list keeps file order and is the return value, tokenUUIDs keeps the same order for the
      // group call, and the edit cache covers the whole loop.
      ArrayList<Token> list=new ArrayList<Token>();Token t;
      Map<String, Token> cache = new HashMap<String, Token>();
      int count=0;
      for(TokenTO tok:toks)
      {
        // Each record is matched against existing tokens by exact vendor and serial number in
        // storeId. A match is edited; no match creates a new token.
        HashMap<TokenConsts.TokenSearchKeys, String> crit = new HashMap<TokenConsts.TokenSearchKeys, String>();
        crit.put(TokenConsts.TokenSearchKeys.VENDOR_EQUALS, vendor);
        crit.put(TokenConsts.TokenSearchKeys.SERIALNUM_EQUALS, tok.getSerialNum());
        List<Token> tt = new TokenRepository().findTokens(session, storeId, crit, true, null);
        t=null;
        if(tt.size()<1){
          t=prepareNewToken(session,storeId,vendor,tok.getSerialNum(),batch.getPolicy(),null ,params);
          logger.trace(" - - - imp token create tok="+t.getUUID()+' '+t.getId()+ ' '+t.getVendor())  ;
        }else{
          // When several tokens share the vendor and serial, only the first match is used. It is
          // reloaded with security data through its own store handler and the per-call cache.
          t=tt.get(0);
          t=editToken(session,TokenRepository.getTokenStoreHandler(t),t.getUUID(),true,cache);
          logger.trace(" - - - imp token update tok=" + t.getUUID()+' '+t.getId()+ ' '+t.getVendor());
        }

        // Authorization runs for each token before any field changes. A denial propagates and ends
        // the whole import, and no token from this loop has been saved yet.
        authorize(session,AdminOperationTO.OpIdTO.Import_Token,t,params);
        tokenUUIDs.add(t.getUUID());

        list.add(t);

        t.setBatch(batch);
        // The token id is the vendor, a hyphen and the serial: vendor X and serial 1234 give
        // X-1234, the same form importTokenSeeds looks tokens up by.
        t.setId(tok.getVendor()+'-'+tok.getSerialNum());
        t.setModel(tok.getModel());
        t.setName(tok.getName());
        // Security data is serialized by a handler obtained for this particular token, so the
        // stored internal data is in that handler's format.
        t.setInternalData(TokenServiceImpl.TokenVendorHandlerFactory.getHandler(vendor, t).serializeSecurityData(tok.getSecurityData()));

        count++;
      }

      // Read-only returns the prepared tokens without saving them, assigning a group or reporting
      // an event.
      if(isReadOnly){
          logger.debug("importDPXFile: readOnly, tokens=" +list.size());
          return list;
      }
      // Each token is saved through the handler for the target storeId, and its internal data is
      // then saved in a separate call after the token itself.
      for(Token tk:list){
        TokenRepository.getTokenStoreHandler( storeId).saveToken(session,tk,true);
        GenericTokenService.saveInternalData(session,  tk);
      }

      // Group membership is written in one call for every imported UUID, with an empty list of
      // groups to remove.
      if(group!=null){
        ArrayList<String> grpUUIDs= new ArrayList<String>();
        grpUUIDs.add(group.getUUID());
        List<ISession> sessions = new ArrayList<ISession>();
        sessions.add(session);
        new TokenRepository().saveTokenGroupAssignment(sessions, tokenUUIDs, grpUUIDs, new ArrayList<String>(), params ,null);
      }

      // A Challenge serves here as a plain attribute holder for the event response.
      IResponse res = new Challenge();
      // First and last follow file order, not the sorted serial order that importTokenSeeds uses.
      // A one-token import reports that token as both ends.
      t=list.get(list.size()-1);	Token tf=list.get(0);
      res.setAttribute("tokenUUID", tf.getUUID());
      res.setAttribute("tokenSerNum", tf.getSerialNum());
      res.setAttribute("tokenUUID2", t.getUUID());
      res.setAttribute("tokenSerNum2", t.getSerialNum());
      res.setAttribute("tokenCount", list.size());
	  // The two arrays list every imported token's UUID and serial in file order.
	  String[] tokUUIDs=new String[list.size()];
	  String[] tokSerNums=new String[list.size()];	
	  for(int i=0;i<list.size();i++){
		  tokUUIDs[i]=list.get(i).getUUID();
		  tokSerNums[i]=list.get(i).getSerialNum();
	  }
	  res.setAttribute("tokenUUIDs", tokUUIDs);
	  res.setAttribute("tokenSerNums", tokSerNums);
      if(group!=null) res.setAttribute("tokenGroup", group.getName());
      if(batch!=null) res.setAttribute("tokenBatch", batch.getName());
      // When both end tokens have ids, the event carries an id range such as X-1 - X-9. Otherwise
      // one token is attached: the other end when one end has no UUID, else null.
      if(tf.getId() != null && t.getId() != null){
      	  String tokIDRange = tf.getId()+ " - "+t.getId();
          TokenEvent.reportEvent(null, TypeUtil.listSingleValue(session), EnumConstant.EventCategoryTO.Token, EnumConstant.EventType.Token.Import, EventResult.SUCCESSFUL  , null, res,null,null, null, tokIDRange, null, params);
      }else{
      	Token token = null;
      	if(tf.getUUID() == null){
      		token = t;
      	}else if(t.getUUID() == null){
      		token = tf;
      	}
      	TokenEvent.reportEvent(null, TypeUtil.listSingleValue(session), EnumConstant.EventCategoryTO.Token, EnumConstant.EventType.Token.Import, EventResult.SUCCESSFUL  ,token, res,null,null, null, null, null, params);
      }

      return list;
    }

    /**
     * Exception token label.
     */
    public static String unexpectTokenErr = "Unexpected token error:";

    /**
     * Import token seed file type: file name.
     */
    public static final short SEED_SOURCE_FILENAME = 1;

    /**
     * Import token seed file type: java.io.Reader.
     */
    public static final short SEED_SOURCE_READER = 2;

    /**
     * Param to overwrite/terminate.
     */
    public static final String PARAM_OVERWRITEORTERMINATE = "overwriteOrTerminate";
    /**
     * Param value to overwrite.
     */
    public static final String PARAMVALUE_OVERWRITE = "OverwriteToken";
    /**
     * Param value to terminate.
     */
    public static final String PARAMVALUE_TERMINATE = "TerminateToken";

    /**
     * Read Token Seed file and store them.
     * @param job - BulkJobContext
     * @param sessions - list of session
     * @param storeId - store id
     * @param vendor - Security Vendor
     * @param seedSourceType - File seed type
     * @param seedSource - File seed
     * @param initKey - Init Key
     * @param operKey - operator key
     * @param adminKey - operator admin key
     * @param params - Map
     *
     */
    public void importTokenSeeds(BulkJobContext job,List<ISession> sessions,
            String storeId,
            String vendor,
            short seedSourceType,
            Object seedSource,
            String initKey, String operKey, String adminKey,
            Map<String,String> params)
    {
      // sessions, vendor and seedSource must be non-null. The first session is used for every save
      // and authorization, while the whole list goes to event reporting.
      Preconditions.ensureParametersNotNull(sessions,vendor,seedSource);
      if(params==null) params=new HashMap<String,String>();
      ISession firstSession=sessions.get(0);
      // importResult collects counts, samples and failures. The finally block hands it to the job,
      // so it is saved even when the import aborts or is only a preview.
      Map<String,Object> importResult=new HashMap<String,Object>();
      HashMap<String, Token> cache = new HashMap<String, Token>();
      // Imported tokens are keyed by serial in a TreeMap. The first and last keys are therefore
      // the lexicographically smallest and largest serials, and a serial repeated in the file
      // keeps only the later token.
      SortedMap<String, Token> importedTokens = new TreeMap<String, Token>();
      LinkedList<String> overwrittenTokenSerNums = new LinkedList<String>();
      // Failures are grouped by exception message; each message maps to the serial numbers that
      // failed with it.
      Map<String, List<String>> tokensFailedToBeImported = new HashMap<String, List<String>>();
      String serialNum_terminated_start =null;
      String serialNum_terminated_end =null;
      boolean assignGroupSuccess = false;
      IResponse assignBatchRes = null;
      TokenBatch batch =null;
      TokenGroup groupToBeAdded = null;
      IResponse tokenGroupRes = null;
      // readOnly is read as a boolean that defaults to false.
      boolean isReadOnly=MapUtil.getPropertyAsBoolean(params, "readOnly", false);
      String tokenStatusString = params.get("tokenStatus");
      // The stop watch is a shared instance, enabled and reset here. The lap calls in the loop and
      // in the helper write into it, and its log is written and reset at exit.
      StopWatch sw = StopWatch.getInstance();
      sw.setEnabled(true);
      sw.reset();
      sw.lapse("entry");
      try
      {
        // Client id, type and remote address from params are placed on the calling thread for
        // later service calls. The finally block clears them.
        setThreadLocalInfo(params);

        // The stage list shown in the job depends on the mode: a preview stops after reading
        // seeds.
        if(isReadOnly){
          job.updateMessage(
              "Token import preview process is started with the following stages to complete:\n"
              + "  + 1. Prepare for import\n"
              + "  + 2. Read token seeds");
        }else{
          job.updateMessage(
              "Token import process is started with the following stages to complete:\n"
              + "  + 1. Prepare for import\n"
              + "  + 2. Read token seeds\n"
              + "  + 3. Save tokens\n"
              + "  + 4. Assign tokens to token group");
        }

        // tokenStatus must be, after trimming, the name of an ObjectStatus constant. An unknown
        // name throws here and lands in the outer catch, so no token is processed.
        EnumConstant.ObjectStatus tokenStatus = TypeUtil.stringEmpty(tokenStatusString,true)? null: EnumConstant.ObjectStatus.valueOf(tokenStatusString.trim());
        String batchUUID = params.get("batchUUID");
        if (!TypeUtil.stringEmpty(batchUUID, true))
        {
          // A non-blank batchUUID that the cached repository cannot resolve aborts the import
          // through the outer catch.
          batch = (TokenBatch)serverContext.getCachedObjectRepository().getObjectByUUID(batchUUID);
          if (batch == null) {
              QueryException q = new QueryException.ObjectNotFound("Token batch not found for uuid=" +batchUUID);
              throw q;
          }
        }
        sw.lapse("token batch found");
        String grpUUID =params.get("groupUUID");
        if(!TypeUtil.stringEmpty(grpUUID,true)){
          // The group is read under the server session, then opened for edit under the first
          // session. A missing group aborts before any seed is read.
          groupToBeAdded = (TokenGroup)gr.findObjectByUUID(serverContext.getServerSession(), grpUUID, true, null);
          if(groupToBeAdded==null){
            QueryException q = new QueryException.ObjectNotFound("Token group not found for uuid=" +grpUUID);
            throw q;
          }
          groupToBeAdded = (TokenGroup)serverContext.getUpdateService().edit(firstSession,groupToBeAdded,null);
        }
        sw.lapse("token group found");
        job.updateMessage("Step 1 - Prepare for import: done");

        List<TokenTO> toksOfDPXFileReading = null;
        try{
          // seedSourceType picks the overload. SEED_SOURCE_FILENAME uses seedSource.toString() as
          // the path, SEED_SOURCE_READER casts it to a Reader, and any other value fails.
          if (seedSourceType == SEED_SOURCE_FILENAME)
          {
            final String fileName = seedSource.toString();
            toksOfDPXFileReading = readTokenSeedFile(firstSession, vendor, batchUUID, fileName, initKey, operKey, adminKey, params);
          }
          else if (seedSourceType == SEED_SOURCE_READER)
          {
            toksOfDPXFileReading = readTokenSeedFile(firstSession, vendor, batchUUID, (Reader)seedSource, initKey, operKey, adminKey, params);
          }
          else
          {
            throw new RuntimeException("Unsupported seedSource type=" + seedSourceType + " src=" + seedSource);
          }
        }catch(Exception e){
          logger.error("Failed to read token seed file", e);
          throw e;
        }
        sw.lapse("done reading token seed file");
        // The count in this message is of records read, before any are saved.
        job.updateMessage("Step 2 - Read token seeds: done, number of tokens=" + toksOfDPXFileReading.size());

        if(isReadOnly){
            logger.debug("import token seeds: readOnly, number of tokens=" +toksOfDPXFileReading.size());
            importResult.put("numOfTokensToBeImported",toksOfDPXFileReading.size());
            // Preview samples are up to five records from the start and, with more than five, some
            // from the end. For 12 records lastStartIndex is 7 and maxCount is 5, so indices 7 to
            // 11 are sampled; for 8 records they are 6 and 2, giving indices 6 and 7.
            if(!toksOfDPXFileReading.isEmpty())
            {
              ListIterator<TokenTO> li = toksOfDPXFileReading.listIterator(0);
              int count=0;
              while(li.hasNext() && count<5)
              {
                importToken_addFirstTokenSample(importResult,li.next());
                count++;
              }
              if(toksOfDPXFileReading.size()>5)
              {
                int lastStartIndex = toksOfDPXFileReading.size()>=10?(toksOfDPXFileReading.size()-5):6;
                int maxCount = toksOfDPXFileReading.size() - lastStartIndex;
                li = toksOfDPXFileReading.listIterator(lastStartIndex  );
                count=0;
                while(li.hasNext() && count<maxCount)
                {
                  importToken_addLastTokenSample(importResult,li.next());
                  count++;
                }
              }
            }
            // preview ends here, the stop watch total is not logged
            return;
        }else{
          int count=0;
          int countFailure = 0;

          Token t=null;

          // The non-preview path reads the batch policy here and the batch's attribute template
          // for each token, so a batchUUID must be given.
          ITokenPolicy policy=batch.getPolicy();

          sw.lapse("for each token");
          // Each record has its own try, so one bad record never stops the loop; only the
          // terminate rule breaks out of it.
          for(Iterator<TokenTO> iter=toksOfDPXFileReading.iterator(); iter.hasNext(); )
          {
        	TokenTO tok=iter.next();
            try{
              t=null;

              // Existing tokens are found by object id in the form vendor-serial, such as X-1234,
              // through the generic repository under the server session, not by a search within
              // storeId.
              t = (Token) gr.findObjectByIdClass(serverContext.getServerSession(), null, vendor+'-'+tok.getSerialNum(), EnumConstant.ObjectClass.Token, true, null);
              doStopWatchEveryNTokenProcessed(count,500,"LoopCount "+count+":Token searched");

              if(t==null){
                t=prepareNewToken(firstSession,storeId,vendor,tok.getSerialNum(),policy,null ,params);

                if(logger.isTraceEnabled())logger.trace(" - - - imp token create tok="+t.getUUID()+' '+t.getId()+ ' '+t.getVendor())  ;
                doStopWatchEveryNTokenProcessed(count,500,"newTokenPrepared");
              }else{
                String resolution;
                // When overwriteOrTerminate is TerminateToken (case ignored), the first existing
                // token stops the loop. The range from its serial to the last serial in the file
                // is kept for the response, and tokens already saved stay saved.
                if(PARAMVALUE_TERMINATE.equalsIgnoreCase(params.get(PARAM_OVERWRITEORTERMINATE))){
                  serialNum_terminated_start=t.getSerialNum();
                  serialNum_terminated_end=toksOfDPXFileReading.get(toksOfDPXFileReading.size()-1).getSerialNum();
                  resolution = "An existing token is found and the import is configured to terminate when such condition occurs, token="+serialNum_terminated_start;
                  logger.info(resolution);
                  job.updateMessage("Step 3 - Save tokens: terminated, because an existing token is found and the import is configured to terminate when such condition occurs, token=" + serialNum_terminated_start);
                  break;
                }
                // Otherwise the existing token is overwritten. It is reopened with security data
                // through the handler of the store taken from its UUID, and its serial is recorded
                // in file order.
                t=editToken(serverContext.getServerSession(),TokenRepository.getTokenStoreHandler(UUIDUtil.getUserStoreId(t.getUUID())),t.getUUID(),true,cache);
                overwrittenTokenSerNums.add(t.getSerialNum());
                if(logger.isTraceEnabled()) logger.trace(" - - - imp token update tok=" + t.getUUID()+' '+t.getId()+ ' '+t.getVendor());
                doStopWatchEveryNTokenProcessed(count,500,"tokenEdited");
              }

              // Every imported token takes the batch's attribute template. When the batch has
              // none, any template an overwritten token had is cleared.
              String tokenAttrTemplateId = batch.getTokenAttrTemplateId();
              if(tokenAttrTemplateId !=null ) t.setAttrTemplateId(new String[]{tokenAttrTemplateId});
              else t.setAttrTemplateId((String [])null);

              // A failed authorization fails only this record: the catch below counts it and the
              // loop continues.
              authorize(firstSession,AdminOperationTO.OpIdTO.Import_Token,t,params);
              t.setBatch(batch);
              t.setId(tok.getVendor()+'-'+tok.getSerialNum());
              t.setModel(tok.getModel());
              t.setName(tok.getName());
              // An overwritten token drops its old internal data before the new serialized seed is
              // set; a new token has none to drop.
              if(!t.isNew()) t.deleteInternalData();
              t.setInternalData(TokenServiceImpl.TokenVendorHandlerFactory.getHandler(vendor, t).serializeSecurityData(tok.getSecurityData()));

              // A handler with the multi-device feature may return a different Token instance,
              // which replaces t for the rest of this iteration.
              ITokenVendorHandler h = TokenServiceImpl.TokenVendorHandlerFactory.getHandler(vendor, null);
              if(h instanceof ITokenVendorHandler.MultiDeviceTokenFeature) {
                t=((ITokenVendorHandler.MultiDeviceTokenFeature)h).setTokenCustomAttributes(t,tok);
              }

              // An empty tokenStatus leaves whatever status the token already had.
              if(tokenStatus != null){
                t.setStatus(tokenStatus);
              }
              
              doStopWatchEveryNTokenProcessed(count,500,"t.setBlob");

              // Saving the token and saving its internal data both use the first session and the
              // target storeId handler. A token enters importedTokens only after both succeed.
              TokenRepository.getTokenStoreHandler( storeId).saveToken(firstSession,t,true);
              doStopWatchEveryNTokenProcessed(count,500,"tokenSaved");
              GenericTokenService.saveInternalData(firstSession,  t);
              doStopWatchEveryNTokenProcessed(count,500,"tokenBlobSaved");
              importedTokens.put(t.getSerialNum(), t);

              // The group relation is only created when a groupUUID was given.
              if(groupToBeAdded!=null){
                // Membership is a MemberOf two-way relation from the token to the group, created
                // and saved for each token right after the token itself.
                TwoWayRelation relation = (TwoWayRelation)(serverContext.getUpdateService()).create(firstSession, EnumConstant.ObjectClass.TwoWayRelation, null);
                relation.setName(EnumConstant.RelationNameTO.MemberOf);
                relation.setObject1UUID(t.getUUID()).setObject1Class(EnumConstant.ObjectClass.Token);
                relation.setObject2UUID(groupToBeAdded.getUUID()).setObject2Class(EnumConstant.ObjectClass.TokenGroup);
                serverContext.getUpdateService().save(firstSession, relation, null);
              }
            } catch(Exception e) {
              // Any per-record exception lands here. String.valueOf turns a null message into the
              // text null so it still groups, and the record's serial is stored under that
              // message.
              countFailure ++;
              String failedMsg = String.valueOf(e.getMessage()).trim();
              List<String> tokensListFailedToBeImported = tokensFailedToBeImported.get(failedMsg);
              if(tokensListFailedToBeImported ==null){
            	  tokensListFailedToBeImported =new ArrayList<String>();
            	  tokensFailedToBeImported.put(failedMsg, tokensListFailedToBeImported);
              }
              if(tok != null){
            	  tokensListFailedToBeImported.add(tok.getSerialNum());
              }
            }
            
            count++;
            
            // The progress text is updated every 500 records (after 500, 1000, and so on) with
            // processed, saved and failed counts.
            if(count%500==0){
              job.updateMessage("Step 3 - Save tokens: processed=" + count + " of " + toksOfDPXFileReading.size() + ", saved=" + importedTokens.size() + ", failed=" + countFailure);
            }
          }

          sw.lapse("done saving tokens, add to token group now");
          job.updateMessage("Step 3 - Save tokens: done, saved=" + importedTokens.size() + ", failed=" + countFailure);
          
          
          try{
            // Step 4 builds the group response from the tokens saved in the loop; the relations
            // already exist. assignGroupSuccess becomes true only when a group was given and at
            // least one token was saved.
            tokenGroupRes = getResponseForImportAssignBatchAndAssignGroup(importedTokens, tokenStatusString);
            if(!importedTokens.isEmpty() && groupToBeAdded!=null) {
          	  tokenGroupRes.setAttribute("tokenGroup", groupToBeAdded.getName());
                assignGroupSuccess = true;
            }
            job.updateMessage("Step 4 - Assign tokens to token group: done");
          }catch(Exception e){
            logger.error("Exception occurred when saving token group during token import, tokenGrp="+groupToBeAdded,e) ;
            TokenException te = new TokenException(e.getMessage());
            // A failure here is reported as a failed AssignGroup event, and the finally block
            // still saves the results.
            TokenEvent.reportEvent(null, sessions, EnumConstant.EventCategoryTO.Token, EnumConstant.EventType.Token.AssignGroup , EventResult.FAILED  ,groupToBeAdded,tokenGroupRes,null,te, null,null,null, params);
            job.updateMessage("Step 4 - Assign tokens to token group: failed");
          }
          // numOfTokensAssignedGrp counts every saved token, whether or not a group was given.
          importResult.put("numOfTokensAssignedGrp",importedTokens.size());
          sw.lapse("added tokens to token group");
        }
      }catch(Exception e){
          // Setup and read failures are stored under their message with an empty serial list, so
          // they appear in failedTokens without naming a token.
          logger.error(e) ;
          String failedMsg = String.valueOf(e.getMessage()).trim();
          if(tokensFailedToBeImported.get(failedMsg)==null){
        	  tokensFailedToBeImported.put(failedMsg, new ArrayList<String>());
          }
          // The job message gives the exception's class name and adds its message when there is
          // one.
          job.updateMessage("Exception occurred during import: " + e.getClass().getSimpleName() + (e.getMessage()==null?"":(":" + e.getMessage())));
      }finally{
          // Samples the saved tokens in serial order: counts 0 to 4 become first samples and
          // counts above size-6 become last samples. For 12 tokens that is 0 to 4 and 7 to 11; for
          // 7 tokens, 0 to 4 and 5 to 6. count ends equal to the number saved.
          int count=0;int size=importedTokens.size();
          for(String key:importedTokens.keySet()){
            if(count<5){
              Token token = importedTokens.get(key);
              importToken_addFirstTokenSample(importResult,token);
            }
            else if(count>size-6){
              Token token = importedTokens.get(key);
              importToken_addLastTokenSample(importResult,token);
            }
            count++;
          }
          importResult.put("numOfTokensImported", count);
          sw.lapse("importedTokens resp");
          // failedTokens is a JSON object from message to serial array. numOfOverwrittenTokens
          // appears only when at least one existing token was overwritten.
          if(tokensFailedToBeImported != null && tokensFailedToBeImported.size()>0){
        	  importResult.put("failedTokens", importToken_toJSON(tokensFailedToBeImported));
          }
          if(overwrittenTokenSerNums != null && overwrittenTokenSerNums.size()>0){
              importResult.put("numOfOverwrittenTokens", overwrittenTokenSerNums.size());
          }
          sw.lapse("failedImportedTokens resp");
	      Token lastTok = null;Token firstTok = null;
	      EventResult result=null;
          // Both events below are successful when at least one token was saved and failed when
          // none was, however many records failed.
          if(!importedTokens.isEmpty()) {
        	lastTok= importedTokens.get(importedTokens.lastKey()); 
        	firstTok= importedTokens.get(importedTokens.firstKey());
        	result = EventResult.SUCCESSFUL;
          }else{
        	  result = EventResult.FAILED;
          }

          // res and assignBatchRes are the same object, so the batch name and every range and
          // failure attribute added below end up in one response shared by both events.
          assignBatchRes = getResponseForImportAssignBatchAndAssignGroup(importedTokens, tokenStatusString);
          IResponse res = assignBatchRes;
          if(batch!=null) assignBatchRes.setAttribute("tokenBatch", batch.getName());
          sw.lapse("tokenBatch resp");
          
          res = getTerminatedTokenSerialRange(res, serialNum_terminated_start, serialNum_terminated_end);
          res = getOverwrittenTokenSerNums(res, overwrittenTokenSerNums);
          res = getFailedTokenSerNumsWithReasons(res, tokensFailedToBeImported);
          res = getTokenRangeForOverwrittenTokens(res, importedTokens, overwrittenTokenSerNums);
          // rangeOfTerminatedTokens is copied into the job result only when the loop was
          // terminated.
          if(res != null && res.getAttribute("terminatedTokenSerialRange") != null){
        	  importResult.put("rangeOfTerminatedTokens", res.getAttribute("terminatedTokenSerialRange"));
          }
          // The job receives importResult in both preview and full runs; the events below are
          // skipped in a preview.
          job.addAttributesToSave(importResult);
      	  if(!isReadOnly){
      		  sw.lapse("before event reporting");
      		  // firstTok and lastTok are either both set or both null, so in the else branch the
      		  // token chosen for the event is null.
      		  if(firstTok != null && lastTok != null && firstTok.getId() != null && lastTok.getId() != null){
	      		  String tokIDRange = firstTok.getId()+ " - "+lastTok.getId();
	      		  TokenEvent.reportEvent(null, sessions, EnumConstant.EventCategoryTO.Token, EnumConstant.EventType.Token.Import, result, null, res, null, null, null, tokIDRange, null, params);
	      		  TokenEvent.reportEvent(null, sessions, EnumConstant.EventCategoryTO.Token, EnumConstant.EventType.Token.AssignBatch , result, batch,assignBatchRes ,null,null,null, tokIDRange, null, params);
	          }else{
	        	Token token = null;
	        	if(firstTok == null){
	        		token = lastTok;
	        	}else if(lastTok == null){
	        		token = firstTok;
	        	}
	        	TokenEvent.reportEvent(null, sessions, EnumConstant.EventCategoryTO.Token, EnumConstant.EventType.Token.Import, result, token, res, null, null, null, null, null, params);
	        	TokenEvent.reportEvent(null, sessions, EnumConstant.EventCategoryTO.Token, EnumConstant.EventType.Token.AssignBatch , result, batch,assignBatchRes ,null,null,null, null, null, params);
	          }
              
              // The AssignGroup success event is sent only when step 4 set the flag: a group was
              // given and tokens were saved.
              if( assignGroupSuccess) {
                  TokenEvent.reportEvent(null, sessions, EnumConstant.EventCategoryTO.Token, EnumConstant.EventType.Token.AssignGroup , EventResult.SUCCESSFUL  ,groupToBeAdded,tokenGroupRes,null,null, null,null,null, params);
              }
      		  sw.lapse("event reported");
      		}

          // This pairs with setThreadLocalInfo at the start, so later work on this thread does not
          // see this caller's client info.
          ThreadLocalClientInfo.getInstance().reset();
      }
      sw.total("exit");
      logger.info(sw.getLogMsg());
      sw.reset();
    }
    
    /**
     * The two overloads differ only in their parameter type, TokenTO for preview records and Token
     * for saved tokens; both keep only uuid, serial and model.
     */
    private JSONObject importToken_toJSON(TokenTO token)
    {
      JSONObject json = new JSONObject();
      JSONUtil.put(json, "uuid",token.getUUID());
      JSONUtil.put(json, "serial",token.getSerialNum());
      JSONUtil.put(json, "model",token.getModel());
      return json;
    }
    
    private JSONObject importToken_toJSON(Token token)
    {
      JSONObject json = new JSONObject();
      JSONUtil.put(json, "uuid",token.getUUID());
      JSONUtil.put(json, "serial",token.getSerialNum());
      JSONUtil.put(json, "model",token.getModel());
      return json;
    }
    
    /**
     * @param importResult
     * @param token
     */
    private void importToken_addFirstTokenSample(Map<String,Object> importResult,Token token)
    {
      // The tokenSamples object and its firstTokenSamples array are created on first use and
      // reused after that, so samples appear in the order of the calls.
      JSONObject json = (JSONObject)importResult.get("tokenSamples");
      if(json==null)
      {
        json = new JSONObject();
        importResult.put("tokenSamples",json);
      }
      JSONArray array = json.optJSONArray("firstTokenSamples");
      if(array==null)
      {
        array = new JSONArray();
        JSONUtil.put(json,"firstTokenSamples", array);
      }
      array.put(importToken_toJSON(token));
    }

    /**
     * @param importResult
     * @param token
     */
    private void importToken_addLastTokenSample(Map<String,Object> importResult,Token token)
    {
      // Same lazy creation as the first-sample helper, but for lastTokenSamples; both arrays sit
      // in the one tokenSamples object in importResult.
      JSONObject json = (JSONObject)importResult.get("tokenSamples");
      if(json==null)
      {
        json = new JSONObject();
        importResult.put("tokenSamples",json);
      }
      JSONArray array = json.optJSONArray("lastTokenSamples");
      if(array==null)
      {
        array = new JSONArray();
        JSONUtil.put(json,"lastTokenSamples", array);
      }

      array.put(importToken_toJSON(token));
    }


    /**
     * @param importResult
     * @param token
     */
    private void importToken_addFirstTokenSample(Map<String,Object> importResult,TokenTO token)
    {
      // TokenTO variant used by the preview, where the records are not yet tokens.
      JSONObject json = (JSONObject)importResult.get("tokenSamples");
      if(json==null)
      {
        json = new JSONObject();
        importResult.put("tokenSamples",json);
      }
      JSONArray array = json.optJSONArray("firstTokenSamples");
      if(array==null)
      {
        array = new JSONArray();
        JSONUtil.put(json,"firstTokenSamples", array);
      }
      array.put(importToken_toJSON(token));
    }

    /**
     * @param importResult
     * @param token
     */
    private void importToken_addLastTokenSample(Map<String,Object> importResult,TokenTO token)
    {
      // TokenTO variant for the end of the preview list.
      JSONObject json = (JSONObject)importResult.get("tokenSamples");
      if(json==null)
      {
        json = new JSONObject();
        importResult.put("tokenSamples",json);
      }
      JSONArray array = json.optJSONArray("lastTokenSamples");
      if(array==null)
      {
        array = new JSONArray();
        JSONUtil.put(json,"lastTokenSamples", array);
      }

      array.put(importToken_toJSON(token));
    }
    
    /**
     * @param failedTokens
     */
    private JSONObject importToken_toJSON(Map<String,List<String>> failedTokens)
    {
      // Maps each failure message to a JSON array of serials; a null list is written as an
      // explicit null entry.
      JSONObject json = new JSONObject();
      for(Map.Entry<String,List<String>> i:failedTokens.entrySet()){
    	if(i.getValue()!=null){
    		JSONUtil.put(json ,i.getKey(), JSONUtil.toJSONArray(i.getValue())); 
    	}else{
    		JSONUtil.put(json ,i.getKey(),  (Object) null);
    	}
      }
      return json;
    }
    
    /**
     * Laps only when the count is a multiple of everyNToken (0, 500, 1000 for 500), so a large
     * import logs a few timings instead of one per token.
     */
    private void doStopWatchEveryNTokenProcessed(int currentLoopCount,int everyNToken,String event){
    	if(currentLoopCount%everyNToken==0){
        	StopWatch sw = StopWatch.getInstance();
            sw.lapse(event);
    	}
    }

    /**
     * Writes start-end, such as A100-A199, only when both ends are non-empty; otherwise res is
     * returned unchanged.
     */
    private IResponse getTerminatedTokenSerialRange(IResponse res, String startText, String endText){
  	      StringBuffer s = new StringBuffer();

    	  if(startText != null && startText.length()>0 && endText != null && endText.length()>0){
          	  s.append(startText).append("-").append(endText);

              res.setAttribute("terminatedTokenSerialRange", s.toString());
    	  }
    	  return res;
      }

      /**
       * Walks the imported serials in sorted order and collapses consecutive overwritten ones into
       * runs. With A1 to A4 imported and A1, A2, A4 overwritten: A1 opens a run, A2 ends it, A3
       * closes it as A1 - A2, A4 opens a new run that the tail step appends, giving A1 - A2, A4.
       */
      private IResponse getTokenRangeForOverwrittenTokens(IResponse res, SortedMap<String, Token> importedTokenSerNumsWithAssignedBatchMap, LinkedList<String> overwrittenTokenSerNums){
    	  StringBuffer overwrittenTokenSerNumRange = new StringBuffer();

    	  if(overwrittenTokenSerNums != null && overwrittenTokenSerNums.size()>0){
 	         String overwrittenTokenStart = null;
    		 String overwrittenTokenEnd = null;
			 boolean isAnOverwrittenToken=false;

	         for(String tokenSerial:importedTokenSerNumsWithAssignedBatchMap.keySet()){
	        	 isAnOverwrittenToken=false;
	        	 if(overwrittenTokenSerNums.contains(tokenSerial)){
	        		 isAnOverwrittenToken = true;
	        	 }else{//the toks serial is not in the range of overwritten toks serial range
	        		 if(overwrittenTokenStart != null){//previous toks is a range of toks to be overwritten
	        			 if(overwrittenTokenSerNumRange.length()>0){
	        				 overwrittenTokenSerNumRange.append(", ");
	        			 }
	        			 overwrittenTokenSerNumRange.append(overwrittenTokenStart);
	        			 if(overwrittenTokenEnd != null && overwrittenTokenEnd.length()>0){
	 	        			 overwrittenTokenSerNumRange.append(" - ").append(overwrittenTokenEnd);

	        			 }
	        			 overwrittenTokenStart= null;overwrittenTokenEnd= null;
	        		 }
	        	 }

	        	 if(isAnOverwrittenToken) {
	        		 // The first serial of a run only sets the start, so a one-token run is
	        		 // written without a dash.
	        		 if(overwrittenTokenStart == null){
						 overwrittenTokenStart = tokenSerial;
						 continue;
					 }
					 if(overwrittenTokenEnd==null){
						 overwrittenTokenEnd= tokenSerial;
					 	continue;
					 }
					 overwrittenTokenEnd= tokenSerial;
				 }
	         }
			 // Appends a run that is still open when the walk ends.
			 if((overwrittenTokenStart != null && overwrittenTokenStart.length()>0) || (overwrittenTokenEnd != null && overwrittenTokenEnd.length()>0)) {
				 if (overwrittenTokenSerNumRange.length() > 0) {
					 overwrittenTokenSerNumRange.append(", ");
				 }
				 overwrittenTokenSerNumRange.append(overwrittenTokenStart);

				 if (overwrittenTokenEnd != null && overwrittenTokenEnd.length() > 0) {
					 overwrittenTokenSerNumRange.append(" - ").append(overwrittenTokenEnd);
				 }
				 overwrittenTokenEnd= null;overwrittenTokenStart = null;
			 }
	         
	         if(overwrittenTokenSerNumRange.length()>0){
	              res.setAttribute("overwrittenTokenSerNumsRange", overwrittenTokenSerNumRange.toString());
	         }
    	  }

    	  return res;
      }

      /**
       * Serials are copied in the order the loop overwrote them, which follows the file, not
       * sorted order.
       */
      private IResponse getOverwrittenTokenSerNums(IResponse res, LinkedList<String> overwrittenTokenSerNums){
    	  if(overwrittenTokenSerNums != null && overwrittenTokenSerNums.size()>0){
    		  String[] serialNums=new String[overwrittenTokenSerNums.size()];
    		  for(int i=0;i<overwrittenTokenSerNums.size();i++){
    			  serialNums[i] = overwrittenTokenSerNums.get(i);
    		  }
              res.setAttribute("overwrittenTokenSerNums", serialNums);
    	  }

    	  return res;
      }
      
      
      /**
       * Stores the failures as JSON text mapping message to serial list; null or empty input
       * leaves res unchanged.
       */
      private IResponse getFailedTokenSerNumsWithReasons(IResponse res, Map<String, List<String>> tokensFailedToBeImported){
    	  if(tokensFailedToBeImported != null && tokensFailedToBeImported.size()>0){
    		  JSONObject j = new JSONObject();
    		  for(String msg:tokensFailedToBeImported.keySet()){
    			  JSONUtil.put(j ,msg, tokensFailedToBeImported.get(msg));
    		  }
              res.setAttribute("failedTokenSerNumsWithReason", j.toString());
    	  }

    	  return res;
      }


      /**
       * With no saved tokens the response has no attributes. Otherwise the ends come from the
       * lowest and highest serial keys, the UUID and serial arrays follow that sorted order, and
       * vendorId comes from the first token.
       */
      private IResponse getResponseForImportAssignBatchAndAssignGroup(SortedMap<String, Token> importedTokenSerNumsWithAssignedBatchMap,String tokenStatus){
    	  IResponse res = new Challenge();
          if(!importedTokenSerNumsWithAssignedBatchMap.isEmpty()) {
        	  Token  t= importedTokenSerNumsWithAssignedBatchMap.get(importedTokenSerNumsWithAssignedBatchMap.lastKey());
        	  Token  tf= importedTokenSerNumsWithAssignedBatchMap.get(importedTokenSerNumsWithAssignedBatchMap.firstKey());
              res.setAttribute("tokenUUID", tf.getUUID());
              res.setAttribute("tokenSerNum", tf.getSerialNum());
              res.setAttribute("tokenUUID2", t.getUUID());
              res.setAttribute("tokenSerNum2", t.getSerialNum());
              res.setAttribute("tokenCount", importedTokenSerNumsWithAssignedBatchMap.size());
              res.setAttribute("tokenStatus", tokenStatus);
              res.setAttribute("vendorId", tf.getVendor());
              String[] tokUUIDs = new String[importedTokenSerNumsWithAssignedBatchMap.size()];
          	  String[] tokSerNums = new String[importedTokenSerNumsWithAssignedBatchMap.size()];
              int i=0; 
              for(String serialnum : importedTokenSerNumsWithAssignedBatchMap.keySet()){
                tokUUIDs[i] = importedTokenSerNumsWithAssignedBatchMap.get(serialnum).getUUID();
                tokSerNums[i] = importedTokenSerNumsWithAssignedBatchMap.get(serialnum).getSerialNum();
                i++;
              }
              res.setAttribute("tokenUUIDs", tokUUIDs);
              res.setAttribute("tokenSerNums", tokSerNums);
          }
          return res;
      }

    /****************************************************************************
     ****************************************************************************
     * EPV *********************************************************************
     ****************************************************************************
     ****************************************************************************
     */

    public List<TokenPinTO> readEPVFile(ISession session, String storeId,
        String fileName, String initKey, String operKey,
        String adminKey,
        Map<String, String> params)
    {
        // Reads serial and PIN pairs through IPINImpl. A non-empty adminKey selects initEx with
        // all three keys; otherwise init uses only initKey. count is a one-element array that the
        // reader fills with the number of records.
        List<TokenPinTO> pins = new ArrayList<TokenPinTO>();
        com.galtenex.accessmatrix.token.gui.IPINImpl ipin = new com.galtenex.accessmatrix.token.gui.IPINImpl();
        int[] count = new int[1];
        logger.info("fileName=" + fileName);

        int result;
        try
        {
            if (adminKey != null && adminKey.length() != 0) {
                result = ipin.initEx(fileName, initKey, operKey, adminKey, count);
            } else {
                result = ipin.init(fileName, initKey, count);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new BaseRuntimeException(e.getMessage(), e);
        }
        // A result of zero counts as success; any other code becomes a SystemException carrying
        // the reader's message for that code.
        if (result == 0)
        {
            String[] buf = new String[2];
            // Each getToken call fills buf with the serial at index 0 and the PIN at index 1. The
            // buffer is reused, so the values are copied into a new TokenPinTO before the next
            // call.
            for (int i = 0; i < count[0]; i++)
            {
                TokenPinTO pin = new TokenPinTO();
                result = ipin.getToken(buf);
                pin.setSerialNo(buf[0]);
                pin.setPin(buf[1]);
                pins.add(pin);
            }
            result = ipin.close();
            return pins;
        }
        else
        {
            throw new SystemException("Unable to read PINS: " + result + " "
                + ipin.getErrorMsg(result));
        }
    }

    /**
     * Copies client info from params onto the current thread. Absent keys leave the thread's
     * values unchanged, and a null map does nothing.
     */
    private void setThreadLocalInfo(Map<String, String> params)
    {
        if (params == null) {
            return;
        }
        if (params.get("clientId") != null) {
            ThreadLocalClientInfo.getInstance().setClientId(params.get("clientId"));
        }
        if (params.get("clientType") != null) {
            // clientType must parse as an integer; other text throws NumberFormatException to the
            // caller.
            ThreadLocalClientInfo.getInstance().setClientType(new Integer(params.get("clientType")));
        }
        // remoteAddr supplies both the remote address and the user IP address.
        if (params.get("remoteAddr") != null) {
            ThreadLocalClientInfo.getInstance().setRemoteAddr(params.get("remoteAddr"));
        }
        if (params.get("remoteAddr") != null) {
            ThreadLocalClientInfo.getInstance().setUserIPAddr(params.get("remoteAddr"));
        }
    }

    /**
     * Starts a background job that reads a PIN file and stores each PIN on the matching token, and
     * returns the job id at once. The result TO collects imported and failed PINs, and every
     * lookup and save uses the first session.
     */
    public String importEPVFileAsynchronously(List<ISession> sessions, final String storeId, final String fileName, final String initKey, final String operKey, final String adminKey, final Map<String, String> params) {

        final ISession firstSession = sessions.get(0);
        final Job job = new Job();
        final ImportTokenPinResultTO importTokenPinResultTO = new ImportTokenPinResultTO();

        Runnable runnable =
            new Runnable() {
                public void run() {
                    setThreadLocalInfo(params);
                    // Read-only completes the job with every PIN read, without touching tokens or
                    // reporting events.
                    boolean isReadOnly = "true".equals(params == null ? null : params.get("readOnly"));
                    List<TokenPinTO> pins;

                    try {
                        pins = readEPVFile(firstSession, storeId, fileName, initKey, operKey, adminKey, params);
                    } catch (Exception e) {
                        e.printStackTrace();
                        logger.error("Failed to readEPVFile", e);
                        // A read failure terminates the job with the result object; nothing has
                        // been saved by then.
                        job.terminate(e.getMessage(), e, importTokenPinResultTO);
                        return;
                    }

                    if (isReadOnly) {
                        importTokenPinResultTO.setImportedPins(pins);
                        logger.debug("importEPVFile: readOnly, pins=" + pins.size());
                        job.complete(importTokenPinResultTO);
                        return;
                    }

                    // Progress runs 15 after reading, 15 to 95 across the PINs, 95 before the
                    // events, then the job completes.
                    job.setProgress(15);

                    int count = 0;

                    List<TokenPinTO> importedPins = new ArrayList<TokenPinTO>();
                    List<TokenPinTO> failedToImportPins = new ArrayList<TokenPinTO>();

                    for (TokenPinTO pin : pins) {

                        // Tokens are looked up by serial under a fixed vendor id in storeId. A
                        // missing token is marked failed with the remark Not found, and the loop
                        // continues.
                        Token token = new TokenRepository().findTokenBySerialNumber(firstSession, storeId, "VASCO", pin.getSerialNo(), false, null);

                        if (token == null) {
                            pin.setResult(false);
                            pin.setRemark("Not found");
                            failedToImportPins.add(pin);
                        } else {
                            // The found token is put into edit mode through edit(), and the object
                            // returned is the one changed and saved.
                            token = (Token) token.edit();

                            try {
                                // An authorization failure ends the whole job, not only this PIN;
                                // PINs saved earlier stay saved.
                                TokenImportApplication.authorize(firstSession, AdminOperationTO.OpIdTO.Edit_Token, token, params);
                            } catch (Exception e) {
                                e.printStackTrace();
                                logger.error("authorize failed", e);
                                job.terminate(e.getMessage(), e, importTokenPinResultTO);
                                return;
                            }

                            // save EPV pin as encrypted token attribute
                            token.setAttribute("PIN", pin.getPin(),  AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.YES);

                            TokenRepository.getTokenStoreHandler(storeId).saveToken(firstSession, token, true);

                            pin.setResult(true);

                            importedPins.add(pin);

                            // Only the PIN's length is logged, never its value.
                            logger.debug("Saved Token PIN for serialNumber=" + token.getSerialNum() + " pin=[" + pin.getPin().length() + "]");
                        }

                        count ++;

                        // Progress grows with processed PINs: 3 of 4 gives 15 + 240 / 4 = 75. It
                        // is set only when larger than the current value.
                        int progress = 15 + ((count * 80) / pins.size());

                        if (progress > job.getProgress()) {
                            job.setProgress(progress);
                        }

                        // Every 50 PINs the thread yields so other threads can run during a large
                        // file.
                        if (count % 50 == 0) {
                            Thread.yield();
                        }
                    }

                    // The result TO is filled before the events, and its counters decide which
                    // events are sent.
                    importTokenPinResultTO.setImportedPins(importedPins);
                    importTokenPinResultTO.setFailedToImportPins(failedToImportPins);

                    job.setProgress(95);

                    // Imported and not-found PINs get separate events, each with the first and
                    // last serial in processing order and all serials listed.
                    if (importTokenPinResultTO.getNumOfPinsImported() > 0) {

                        IResponse res = new Challenge();

                        TokenPinTO firstPin = importedPins.get(0);
                        TokenPinTO lastPin = importedPins.get(importedPins.size() - 1);

                        res.setAttribute("tokenSerNum", firstPin.getSerialNo());
                        res.setAttribute("tokenSerNum2", lastPin.getSerialNo());
                        res.setAttribute("tokenCount", importedPins.size());
                        res.setAttribute("vendorId", "VASCO");
                        String[] serialNums=new String[importedPins.size()];
                        for (int i = 0; i < importedPins.size(); i++) {
                            serialNums[i] = importedPins.get(i).getSerialNo();
                        }
                        res.setAttribute("tokenSerNums", serialNums);

                        TokenEvent.reportEvent(null, sessions, EnumConstant.EventCategoryTO.Token, EnumConstant.EventType.Token.ImportPin, EventResult.SUCCESSFUL, null, res, null, null, null, null, null, params);
                    }

                    if (importTokenPinResultTO.getNumOfPinsFailedToImport()> 0) {

                        IResponse res = new Challenge();

                        TokenPinTO firstPin = failedToImportPins.get(0);
                        TokenPinTO lastPin = failedToImportPins.get(failedToImportPins.size() - 1);

                        res.setAttribute("tokenSerNum", firstPin.getSerialNo());
                        res.setAttribute("tokenSerNum2", lastPin.getSerialNo());
                        res.setAttribute("tokenCount", failedToImportPins.size());
                        res.setAttribute("vendorId", "VASCO");
                        String[] serialNums=new String[failedToImportPins.size()];
                        for (int i = 0; i < failedToImportPins.size(); i++) {
                            serialNums[i] = failedToImportPins.get(i).getSerialNo();
                        }
                        res.setAttribute("tokenSerNums", serialNums);

                        TokenEvent.reportEvent(null, sessions, EnumConstant.EventCategoryTO.Token, EnumConstant.EventType.Token.ImportPin, EventResult.FAILED, null, res, null, null, null, null, null, params);
                    }

                    job.complete(importTokenPinResultTO);

                }
            };


        // The job id joins the server id and the current time in milliseconds. The job is started
        // and registered in the repository before the thread starts, so it can be found as soon as
        // the id is returned.
        String jobId = firstSession.getServerId() + System.currentTimeMillis();
        Thread thread = new Thread(runnable, "AM EPVImporter-"+jobId);
        job.start(thread,jobId);
        EhCacheJobRepository.getInstance().put(job);
        thread.start();

        return job.getId();
    }

    /**
     * Collects token UUIDs either from one batch or from a serial range in storeId, limited
     * through persistence.query.limit to maxTokens. The range branch also adds the collected
     * tokens' group UUIDs to outGrpUUIDsToUnassign as a side output.
     */
    @SuppressWarnings("unchecked")
    public List<String> findTokenUUIDs (ISession session, int maxTokens, String storeId, String vendor, String batchUUID,
        String tokenSerialNumFrom,String tokenSerialNumTo, String tokenGroupUuidFrom,HashSet<String> outGrpUUIDsToUnassign) {
        HashMap<String,String> params=new HashMap<String,String>();
      TokenRepository repo = new TokenRepository();
      params.put("persistence.query.limit", String.valueOf(maxTokens));

      // The source group is passed to the repository as a parameter, and the range branch also
      // filters on it below.
      if (tokenGroupUuidFrom != null) {
          params.put("tokenGroupUuidFrom", tokenGroupUuidFrom);
      }

      List<String> tokenUUIDs = new ArrayList<String>();

      try{    
          if (batchUUID != null) {
              // Batch results are requested in serial order; this branch adds nothing to
              // outGrpUUIDsToUnassign.
              params.put("orderBySerialNum", "true");
              List<String> bats=new ArrayList<String>();bats.add(batchUUID);
              List<String> uuids = repo.findTokenUUIDByBatchUUID(session, bats, params);
              for(String uuid :uuids) {
                  tokenUUIDs.add(uuid);
                  if (uuids.size() > maxTokens) {
                      break;
                  }
              }
          } else {
              // Each row holds the token UUID at index 0 and its current group UUID at index 1.
              List<String[]> uuids = repo.retrieveUUIDBySerial(session, storeId, vendor, tokenSerialNumFrom,tokenSerialNumTo, params);
              for(int i=0; i<uuids.size(); i++) {
                  Object[] uuid = uuids.get(i);

                  //validate current token group 
                  if(tokenGroupUuidFrom!=null && !uuid[1].equals(tokenGroupUuidFrom)){
                    continue;
                  }
                  if (!tokenUUIDs.contains(uuid[0].toString())) {
                  }
                  tokenUUIDs.add(uuid[0].toString());
                  // The loop stops once the list exceeds maxTokens, so the caller can detect too
                  // many tokens; the overflowing row's group is not recorded.
                  if (tokenUUIDs.size() > maxTokens) {
                      break;
                  }
                  outGrpUUIDsToUnassign.add(uuid[1].toString());
              }
          }
      }catch(BaseRuntimeException e){
          // Repository runtime errors are printed and rethrown unchanged.
          e.printStackTrace();
          throw e;
      }
      return tokenUUIDs;
    }

    /**
     * Starts a background job that moves tokens, chosen by batch or serial range and an optional
     * source group, into tokenGroupUUIDReassign and out of their current groups. With
     * simulation=true it only lists the tokens; otherwise the repository saves the assignment and
     * reports progress per token.
     */
    public String reassignTokenGroupAsynchronously(List<ISession> sessions, final String storeId, final String vendor,
                                                final String tokenSerialNumFrom,final String tokenSerialNumTo,
                                                final String tokenGroupUUIDReassign,
                                                final Map<String, String> params) {

        final ISession firstSession = sessions.get(0);
        final ReassignTokenGroupResultTO jobResult  = new ReassignTokenGroupResultTO();

        final String tokenGroupUuidFrom = (params==null?null:params.get("tokenGroupUuidFrom"));
        // simulation is on only for the exact lowercase string true.
        boolean simulation = (params!=null) && "true".equals( params.get("simulation"));

        String batchUUID = (params!=null)?params.get("batchUUID"):null;

        final String fbatchUUID = batchUUID;

        IServerContext cx = J2seServerContext.getInstance();
        
        // maxTokens comes from the configuration object with this id, or is 1000 when that object
        // is absent.
        IBaseObject cfg =  cx.getCachedObjectRepository().getObjectById(EnumConstant.ObjectClass.Configuration,"TIU-Configuration", null);
        final int maxTokens;
        if(cfg!=null) maxTokens=cfg.getAttributeIntegerValueWithDefault("maxTokens");
        else maxTokens=1000;

        final Job job = new Job();

        Runnable runnable =
            new Runnable() {
                public void run() {
                    setThreadLocalInfo(params);
                    StopWatch.getInstance();

                    // The target group is loaded only for the result. A missing group leaves it
                    // out of the result, and an empty target UUID adds no group to assign.
                    TokenGroup group = (TokenGroup)QueryUtil.getCompleteObject(tokenGroupUUIDReassign);
                    if (group != null) {
                        jobResult.setTokenGroupReassign(group.toTokenGroupTO());
                    }
                    
                    ArrayList<String> grpUUIDsToAssign = new ArrayList<String>();

                    if (tokenGroupUUIDReassign != null && tokenGroupUUIDReassign.length()>0) {
                        grpUUIDsToAssign.add(tokenGroupUUIDReassign);
                    }

                    ArrayList<String> grpUUIDsToUnassign = new ArrayList<String>();

                    TokenRepository repo = new TokenRepository();
                    HashSet<String> outGrpUUIDsToUnassign=new HashSet<String>();
                    // One more than maxTokens is requested, so an oversized selection shows up as
                    // a size above maxTokens and the job is terminated before anything changes.
                    List<String> tokenUUIDs = findTokenUUIDs(firstSession,(maxTokens+1),storeId,vendor, fbatchUUID,tokenSerialNumFrom,tokenSerialNumTo,tokenGroupUuidFrom,outGrpUUIDsToUnassign) ;

                    if(tokenUUIDs.size()>maxTokens){
                        QueryException e = new QueryException.TooManyObjectsFound("Too many tokens; maximum="+maxTokens);
                        job.terminate("Job terminated", e, jobResult);
                        return;
                    }

                    // The groups to leave are the tokens' current groups minus the target, so
                    // tokens already in the target are not removed from it.
                    grpUUIDsToUnassign.addAll(outGrpUUIDsToUnassign);
                    grpUUIDsToUnassign.removeAll(grpUUIDsToAssign);

                    job.setProgress(5);

                    // An empty selection terminates the job; the firstToken and lastToken loads
                    // below need at least one UUID.
                    if (tokenUUIDs.isEmpty()) {
                        NullPointerException e = new NullPointerException("Token UUIDs is empty");
                        job.terminate("Job terminated", e, jobResult);
                        return;
                    }

                    // firstToken and lastToken are the two ends of the UUID list as returned,
                    // which is serial order in the batch branch.
                    Token firstToken = (Token)QueryUtil.getCompleteObject(tokenUUIDs.get(0));
                    Token lastToken = (Token)QueryUtil.getCompleteObject(tokenUUIDs.get(tokenUUIDs.size()-1));
                    
                    String oldTokenGroupId = "";
                    String newTokenGroupId = "";
                    // Only the first group in each list names the old or new group in the event.
                    // With several source groups the list order comes from a HashSet, so which
                    // group is named is not fixed.
                    if(!grpUUIDsToUnassign.isEmpty()) {
                    	TokenGroup oldTokenGroup = (TokenGroup)QueryUtil.getObject(grpUUIDsToUnassign.get(0), false);
                    	if(oldTokenGroup != null) {
                    		oldTokenGroupId = oldTokenGroup.getId();
                    	}
                    }
                    
                    TokenGroup newTokenGroup = null;
                    if(!grpUUIDsToAssign.isEmpty()) {
                    	newTokenGroup = (TokenGroup)QueryUtil.getObject(grpUUIDsToAssign.get(0), false);
                    	if(newTokenGroup != null) {
                    		newTokenGroupId = newTokenGroup.getId();
                    	}
                    }

                    EventResult eventResult = EventResult.SUCCESSFUL;
                    String tokenUUIDRange = firstToken.getUUID() + " - " + firstToken.getUUID();
                    try {
                        if(simulation ) {
        					 for(String uuid : tokenUUIDs) {
                     	    Token tok = repo.findTokenByUUID(sessions.get(0), uuid, false, null);
                     	    if(tok!=null) jobResult.addToken(tok.toTokenTO());
                        }
                        }else{
                            // The listener maps repository progress 0 to 100 onto job progress 5
                            // to 100 (50 gives 4750 / 100 + 5 = 52), never lowers it, and adds
                            // each processed token to the result.
                            repo.saveTokenGroupAssignment(sessions, tokenUUIDs, grpUUIDsToAssign, grpUUIDsToUnassign, params ,new IProgressListener() {
                                @Override public void updateProgress(int progress, Object arg)
                                {
                                    int jobProgress = ((95 * progress) / 100) + 5;
                                    if (jobProgress > job.getProgress()) {
                                        job.setProgress(jobProgress);
                                    }
                                    TokenTO token=(TokenTO)arg;
                                    jobResult.addToken(token);
                                }
                            });
                        }
                        // The job is completed only if it was not terminated in the meantime.
                        if(!job.getStatus().equals(JobTO.Status.Terminated)){
                            job.complete(jobResult);
                        }
                    } catch (Exception e1) {
                        // On failure the job is terminated, and the finally block still builds the
                        // event, now with a FAILED result.
                        eventResult = EventResult.FAILED;
                        e1.printStackTrace();
                        logger.error("Failed to save saveTokenAssignment", e1);
                        job.terminate(e1.getMessage(), e1, jobResult);
                        return;
                    } finally {
                        // The event message holds the first and last token UUIDs joined by a dash.
                        StringBuilder message = new StringBuilder(10);

                        message.append(firstToken.getUUID());
                        message.append(" - ");
                        message.append(lastToken.getUUID());

                        // build the reassign group event response & report event
			            IResponse res = new Challenge();
			            // The event carries the token count and the old and new group ids, with
			            // newTokenGroup as its object.
			            TokenReassignGroupEvent event = new TokenReassignGroupEvent(sessions, firstToken, lastToken,tokenUUIDs.size(),oldTokenGroupId,newTokenGroupId);
			            event.setParams(params);
			            res = event.toEventResponseData(res);
	                    event.setBaseEventInfo(EnumConstant.EventCategoryTO.Token, EnumConstant.EventType.Token.ReassignGroup, newTokenGroup ,null,eventResult);
	                    event.setMessage(message.toString());

	                    //don't report event for simulation
	                    if(!simulation){
	        			    J2seServerContext.getInstance().getEventService().reportEvent(event.toEvent(res));
	                    }
                    }
                }
            };

        // Same id scheme and start order as the PIN import: the job is registered before its
        // thread starts.
        String jobId = firstSession.getServerId() + System.currentTimeMillis();
        Thread thread = new Thread(runnable, "AM TokGrpAssigner-"+jobId);
        job.start(thread, jobId);
        EhCacheJobRepository.getInstance().put(job);
        thread.start();

        return job.getId();
    }

    /**
     * Adds one preview row: a label such as 3., then the token's serial and model, or dash
     * placeholders when the UUID no longer resolves, so all three columns keep the same length.
     */
    private static void readTokInfo( ISession firstSession, TokenRepository repo,
        Object[] uuidIdName, int row,
        List<String> colNumber, List<String> colTokenSerNum, List<String> colTokenModel) {
        colNumber.add(row+".");
        String uuid = (String)uuidIdName[0];
        String id = (String)uuidIdName[1];
        String name = (String)uuidIdName[2];
        Token tok = repo.findTokenByUUID(firstSession, uuid, false, null);
        if (tok != null) {
            colTokenSerNum.add(tok.getSerialNum());
            colTokenModel.add(tok.getModel());
        } else {
            colTokenSerNum.add(" - ");
            colTokenModel.add(" - ");
        }
    }

    /**
     * Deletes tokens in a serial range of storeId one at a time through CmdDeleteToken. With
     * preview=true it returns an already completed job holding a sample table and starts no
     * thread; otherwise it returns the running job.
     */
    public Job deleteTokensAsynchronously(List<ISession> sessions, final String storeId, final String vendor,
        final String tokenSerialNumFrom, final String tokenSerialNumTo,
        final Map<String, String> params) {

        final ISession firstSession = sessions.get(0);
        final Job job = new Job();
        String jobId = firstSession.getServerId() + System.currentTimeMillis();

        // preview is on only for the exact lowercase string true.
        boolean isPreview = (params!=null) && "true".equals(params.get("preview"));
        TokenRepository repo = new TokenRepository();
        if (isPreview) {

            ChallengeTO chal = new ChallengeTO();

            List tuples;
            tuples = repo.retrieveUUIDBySerial(firstSession, storeId, vendor, tokenSerialNumFrom, tokenSerialNumTo, params);

            // total counts every tuple in the range, not only the rows shown.
            chal.setAttribute("total", tuples.size());

            ArrayList<String> colNumber = new ArrayList<String>();
            ArrayList<String> colTokenSerNum = new ArrayList<String>();
            ArrayList<String> colTokenModel = new ArrayList<String>();

            // Table rows are the first ten, then three ... rows when there are more than 13, then
            // the rows from max(size - 3, 10). For 20 tuples that is rows 1. to 10., three gap
            // rows, then 18. to 20.; for 12 tuples, rows 1. to 12. with no gap.
            int z1 = (tuples.size()>10) ?10:tuples.size();
            for (int i=0; i<z1; i++) {
                Object[] tuple = (Object[])tuples.get(i);
                readTokInfo(firstSession, repo, tuple, i+1, colNumber, colTokenSerNum, colTokenModel);
            }

            if (tuples.size()>13) {
                for (int j=0; j<3; j++ ) {
                    colNumber.add(" ... " );
                    colTokenSerNum.add(" ... ");
                    colTokenModel.add(" ... ");
                }
            }
            if (tuples.size()>10) {
                int next = tuples .size() - 3;
                if (next < 10) {
                    next = 10;
                }
                for (int i=next; i<tuples.size(); i++) {
                    Object[] tuple = (Object[])tuples.get(i);
                    readTokInfo(firstSession, repo, tuple, (i+1), colNumber, colTokenSerNum, colTokenModel);
                }
            }

            chal.setAttribute("colNumber", colNumber.toArray(new String[colNumber.size()]));
            chal.setAttribute("colTokenSerNum", colTokenSerNum.toArray(new String[colTokenSerNum.size()]));
            chal.setAttribute("colTokenModel", colTokenModel.toArray(new String[colTokenModel.size()]));

            // The preview job never gets a thread; its status is set to completed directly.
            job.setResult(chal);
            job.setStatus(JobTO.Status.Completed);

            return job;
        }

        Runnable runnable =
            new Runnable() {
                @Override
                public void run() {
                    setThreadLocalInfo(params);

                    // Tuples are read again inside the job, so the deletion set is whatever the
                    // range holds when the job runs.
                    List tuples = repo.retrieveUUIDBySerial(firstSession, storeId, vendor, tokenSerialNumFrom,tokenSerialNumTo, params);
                    // unassigningTokens and simulation are passed to every command and accept true
                    // in any letter case.
                    boolean unassigningTokens = params!=null && "true".equalsIgnoreCase(params.get("unassigningTokens"));
                    boolean simulation = params!=null && "true".equalsIgnoreCase(params.get("simulation"));
                    ChallengeTO chal = new ChallengeTO();
                    chal.setAttribute("total", tuples.size());

                    //failUUIDs, failSerNums and failedMsgs share the same index
                    ArrayList<String> failUUIDs= new ArrayList<String>();//Failed token uuids
                    ArrayList<String> allSerNums= new ArrayList<String>();//All processed token serial numbers
                    ArrayList<String> failSerNums= new ArrayList<String>();//Failed token serial numbers
                    ArrayList<String> deletedSerNums= new ArrayList<String>();//Deleted token serial numbers
                    ArrayList<String> failedMsgs= new ArrayList<String>();//Failed token messages
                    Map<String , List<String>> failMsgsWithSerialNums = new HashMap<String , List<String>>();

                    ArrayList<String> warnUUIDs= new ArrayList<String>();//Warn token uuids
                    ArrayList<String> warnSerNums= new ArrayList<String>();//Warn token serial numbers
                    ArrayList<String> warnMsgs= new ArrayList<String>();//Warn token messages

                    String firstTokenSerNum = "";
                    String lastTokenSerNum = "";

                    for (int i=0; i<tuples.size(); i++) {
                        // Each tuple gets a new command, which is initialized, checked for
                        // authorization under the first session and then executed.
                        CmdDeleteToken cmd = new CmdDeleteToken();
                        Object[] tuple = (Object[])tuples.get(i);
                        String uuid = (String)tuple[0];
                        cmd.setTokenUUID(uuid);
                        cmd.setUnassigningTokens(unassigningTokens);
                        cmd.setSimulation(simulation);

                        // t holds the thrown failure for the finally block and stays null on
                        // success.
                        Throwable t = null;

                        try {
                            cmd.initialize(J2seServerContext.getInstance());
                            cmd.checkAuthorization(firstSession);

                            CommandResult rs = cmd.execute(firstSession);

                            Token tok = cmd.getToken();
                            if(tok!=null) {
                            	// When the first or the last tuple fails or yields no token, its
                            	// serial stays the empty string in the event.
                            	if(i == 0) {
                                	firstTokenSerNum = tok.getSerialNum();
                                }else if(i == tuples.size()-1) {
                                	lastTokenSerNum = tok.getSerialNum();
                                }
                            	deletedSerNums.add(tok.getSerialNum());
                            } else {
                            	deletedSerNums.add("null token");
                            }
                            // A warning field in the command result marks the token as deleted
                            // with a warning; it still counts as deleted.
                            if (rs.getFieldAsString("warning") != null) {
                                warnUUIDs.add(uuid);
                                warnSerNums.add((cmd.getToken()!=null)?(cmd.getToken().getSerialNum()):"(null)");
                                warnMsgs.add(rs.getFieldAsString("warning"));
                            }
                        } catch (AuthorizationException e) {
                            t = e;
                            break;
                        } catch (BaseException e) {
                            t = e;
                        } catch (Throwable e) {
                            t = e;
                        }finally {
                            // This runs on success and on failure, so allSerNums holds one entry
                            // per processed tuple, in order, which the range builder below relies
                            // on.
                            Token tok = cmd.getToken();
                            String serialNum = null;
                            if(tok!=null) {
                            	serialNum = tok.getSerialNum();
                            } else {
                            	serialNum = "(null token)"; 
                            }
                            allSerNums.add(serialNum);

                            if (t != null) {
                                logger.error("deleteTokensAsynchronously", t);
                                failUUIDs.add(uuid);
                                // The failure text combines the message with the exception class,
                                // so the same message from different classes forms separate
                                // groups.
                                String failedMsg = t.getMessage()+" ["+t.getClass()+"]" ;
                                failedMsgs.add(failedMsg);
                                
                                // Serials are grouped by failure text, and a new group starts with
                                // a list holding the first serial.
                                if(failMsgsWithSerialNums.get(failedMsg) == null){
                                	failMsgsWithSerialNums.put(failedMsg, TypeUtil.listSingleValue(serialNum));
                                }else{
                                	List<String> set = failMsgsWithSerialNums.get(failedMsg);
                                	set.add(serialNum);
                                	failMsgsWithSerialNums.put(failedMsg, set);
                                }                                
                                failSerNums.add(serialNum);
                            }
                        }
                        // Progress is updated every fifth tuple: i = 10 of 40 gives 25.
                        if (i % 5 == 0) {
                            job.setProgress((i*100)/tuples.size());
                        }
                    }

                	// Turns the ordered processed list into compact deleted and failed ranges
                	// under the keys DeletedRange and FailedRange.
                	Map<String, String> failedDeletedTokenRange = getFailedAndDeletedTokenRange(allSerNums,failSerNums,deletedSerNums);

                    // A simulation builds the result but sends no DeleteByRange event.
                    if(!simulation) {
                        IResponse res = new Challenge();
                        res.setAttribute("tokenSerNum", firstTokenSerNum);
        	            res.setAttribute("tokenSerNum2", lastTokenSerNum);
        	            res.setAttribute("tokenCount", tuples.size());
        	      		res.setAttribute("vendorId", vendor);
        	      		res.setAttribute("failedSerNums", failSerNums.toArray(new String[failSerNums.size()]));
        	      		res.setAttribute("failedSerialNumRange", failedDeletedTokenRange!=null && failedDeletedTokenRange.get("FailedRange") != null ? failedDeletedTokenRange.get("FailedRange") : "");
        	      		//convert failMsgsWithSerialNums to string
                        String failedMsgsWithSerialNums = getFailedMsgsWithSerialNums(failMsgsWithSerialNums);
        	      		res.setAttribute("failMsgsWithSerialNums", failedMsgsWithSerialNums);
        	      		res.setAttribute("failedCount", new Integer(failSerNums.size()).toString());
        	      		res.setAttribute("deletedCount", new Integer(deletedSerNums.size()).toString());
        	      		res.setAttribute("deletedSerialNumRange", failedDeletedTokenRange!=null && failedDeletedTokenRange.get("DeletedRange") != null ? failedDeletedTokenRange.get("DeletedRange") : "");

        	      		TokenEvent.reportEvent(null, TypeUtil.listSingleValue(firstSession), EnumConstant.EventCategoryTO.Token, EnumConstant.EventType.Token.DeleteByRange  ,EventResult.SUCCESSFUL,null, res, null, null, null,null,null,params);
                    }
                    // The returned table lists failures with the same first-ten, gap and tail rows
                    // as the preview.
                    chal = processReturnProcessResult(chal, failUUIDs, failSerNums, failedMsgs);
                    chal.setAttribute("failCount",failSerNums.size());
                    chal.setAttribute("failedSerialNumRange", failedDeletedTokenRange!=null && failedDeletedTokenRange.get("FailedRange") != null ? failedDeletedTokenRange.get("FailedRange") : "");
                    chal.setAttribute("deletedCount",deletedSerNums.size());
                    chal.setAttribute("deletedSerNums", deletedSerNums.toArray(new String[deletedSerNums.size()]));
                    chal.setAttribute("deletedSerialNumRange", failedDeletedTokenRange!=null && failedDeletedTokenRange.get("DeletedRange") != null ? failedDeletedTokenRange.get("DeletedRange") : "");
                    job.complete(chal);
                }
            };
        Thread thread = new Thread(runnable, "AM TokenDeletion-"+jobId);
        job.start(thread, jobId);
        EhCacheJobRepository.getInstance().put(job);
        thread.start();

        return job;
    }

    /**
     * Writes each message followed by its serials in brackets: message M with serials S1 and S2
     * gives M[ S1, S2] . Groups are joined by a comma and space in map order.
     */
    private String getFailedMsgsWithSerialNums(
			Map<String, List<String>> failMsgsWithSerialNums) {
    	StringBuilder failedMsgWithSerialNums = new StringBuilder();

    	if(failMsgsWithSerialNums != null && failMsgsWithSerialNums.size() >0){
    		for(String errorMessage : failMsgsWithSerialNums.keySet()){
    			List<String> list = failMsgsWithSerialNums.get(errorMessage);
    			StringBuilder snList = new StringBuilder();
    			int counter = 0;
    			for(String sn : list){
    				if(snList.length() == 0){
    					snList.append("[ ");
    				}else{
    					snList.append(", ");
    				}
    				snList.append(sn);
    				// The closing bracket follows the last serial; an empty list adds no brackets.
    				if(counter == list.size()-1){
    					snList.append("] ");
    				}
    				counter++;
    			}
    			if(failedMsgWithSerialNums.length() > 0){
    				failedMsgWithSerialNums.append(", ");
    			}
    			failedMsgWithSerialNums.append(errorMessage);
    			failedMsgWithSerialNums.append(snList.toString());
    		}
    	}
    	
		return failedMsgWithSerialNums.toString();
	}

	/**
	 * Walks the processed serials in order and groups consecutive deleted or failed ones into
	 * ranges. For 1 to 5 with 3 failed, the deleted list becomes 1-2, 4-5 and the failed list 3.
	 * Serials in neither list add no range.
	 */
	private Map<String, String> getFailedAndDeletedTokenRange(ArrayList<String> allSerialNums, ArrayList<String> failedSerialNums, ArrayList<String> deletedSerialNums) {
		Map<String, List<String>> failedSuccessDeletedTokenInRange = new HashMap<String, List<String>>();
		String FR="FailedRange";
		String DR="DeletedRange";
		if(allSerialNums != null && allSerialNums.size() > 0){
	    	String currentState = "";
			String prevState = "";
			String currentSerialNum="";
			String prevSerialNum="";
	  	    int i = 0;
	  	    for(String serialNum : allSerialNums){
	  	    	if(deletedSerialNums.contains(serialNum)){
	  	    		// The first entry sets prevState to its own state, so no switch is seen at
	  	    		// index 0.
	  	    		if(i == 0){
	  	    			prevState = DR;//initial state
	  	    			prevSerialNum =serialNum;
	  	    		}
	  	    		currentState = DR;
	  	    		currentSerialNum = serialNum;
	  	    		failedSuccessDeletedTokenInRange=processRange(deletedSerialNums,DR,FR,failedSuccessDeletedTokenInRange, currentSerialNum, prevSerialNum, currentState, prevState, allSerialNums.size(), i);
	  	    		prevState=DR;
	  	    	}else if(failedSerialNums.contains(serialNum)){
	  	    		if(i == 0){
	  	    			prevState = FR;//initial state
	  	    			prevSerialNum =serialNum;
	  	    		}
	  	    		currentState = FR;
	  	    		currentSerialNum = serialNum;
	  	    		failedSuccessDeletedTokenInRange=processRange(failedSerialNums,FR,DR,failedSuccessDeletedTokenInRange, currentSerialNum, prevSerialNum, currentState, prevState,allSerialNums.size(), i); 
	  	    		prevState=FR;	    		
	  	    	}
	  	    	// prevSerialNum always moves to the current serial, including for entries in
	  	    	// neither list.
	  	    	prevSerialNum = serialNum;
	  	    	i++;
	  	    }
			   
		}
	    
		Map<String, String> tokenRangeStr = new HashMap<String,String>();
    	// Each type's pieces are joined with a comma and space. An empty trailing piece adds
    	// nothing: the pieces 3 and an empty string give 3.
    	if(failedSuccessDeletedTokenInRange != null && failedSuccessDeletedTokenInRange.size()>0){
    		for(String rangeType : failedSuccessDeletedTokenInRange.keySet()){
    			List<String> list = failedSuccessDeletedTokenInRange.get(rangeType);
    			StringBuilder s = new StringBuilder();
    			for(String r:list){
    				if(s.length()>0 && r.length()>0){
    					s.append(", ");
    				}
    				s.append(r);
    			}
    			tokenRangeStr.put(rangeType, s.toString());
    		}

      }

    	return tokenRangeStr;
	}

	/**
	 * Adds currentSerialNum to the rangeType list. When the state has switched, it also closes the
	 * last piece of the opposite list at prevSerialNum and opens an empty piece for that list's
	 * next run. Each list holds finished ranges such as 1-2 plus at most one open piece, either a
	 * single serial or an empty string.
	 */
	private Map<String, List<String>> processRange(ArrayList<String> serialNumsToBeMatch, String rangeType,String oppositeRangeType,Map<String, List<String>> failedSuccessDeletedTokenInRange,String currentSerialNum, String prevSerialNum, String currentState, String prevState, int allSerialNumSize, int counter) {
		if(failedSuccessDeletedTokenInRange.get(rangeType) == null){//no tokens of this range type until now
			List<String> rangeList = new ArrayList<String>();
			rangeList.add(currentSerialNum);
			failedSuccessDeletedTokenInRange.put(rangeType, rangeList);
		}else{
			List<String> rangeList = failedSuccessDeletedTokenInRange.get(rangeType);
			// At the last processed entry the open piece is closed as start-end, or left as a
			// single serial when the run starts there.
			if(counter == allSerialNumSize-1){//current token is the last token in the range of tokens
				String range = "";
				range = rangeList.get(rangeList.size()-1);					
				StringBuilder rangeBuilder = new StringBuilder();
				if(range.length()>0 && !range.equals(currentSerialNum)){
					rangeBuilder.append(range).append("-");
				}
				rangeBuilder.append(currentSerialNum);

				rangeList.set(rangeList.size()-1,rangeBuilder.toString());
				failedSuccessDeletedTokenInRange.put(rangeType, rangeList);
			}else if(rangeList.get(rangeList.size()-1).equals("")){
				rangeList.set(rangeList.size()-1,currentSerialNum);
				failedSuccessDeletedTokenInRange.put(rangeType, rangeList);
			}
		}



	// With deleted 1 and 2 followed by failed 3, the deleted piece 1 becomes 1-2 and an empty
	// piece is added for the next deleted run.
	if(!currentState.equals(prevState)){//switch failed/deleted, close the opposite range and start a new one
			List<String> oppositeRangeList = failedSuccessDeletedTokenInRange.get(oppositeRangeType);
			String range = "";
			if(oppositeRangeList != null && oppositeRangeList.size()>0)
				range = oppositeRangeList.get(oppositeRangeList.size()-1);
			
			StringBuilder rangeBuilder = new StringBuilder();
			// A run of one serial stays as it is instead of being written as 3-3.
			if(!range.equals(prevSerialNum)){
				if(range.length()>0){
					rangeBuilder.append(range).append("-");
				}
				rangeBuilder.append(prevSerialNum);

				oppositeRangeList.set(oppositeRangeList.size()-1,rangeBuilder.toString());
			}
			oppositeRangeList.add("");
			failedSuccessDeletedTokenInRange.put(oppositeRangeType, oppositeRangeList);
		}
	return failedSuccessDeletedTokenInRange;
}

	/**
	 * Builds parallel failure columns numbered from 1. With more than ten failures the tail starts
	 * at max(size - 3, 10), and the three ... rows appear only above 13, so up to 13 failures are
	 * listed in full.
	 */
	private ChallengeTO processReturnProcessResult(ChallengeTO chal, ArrayList<String> failUUIDs, ArrayList<String> failSerNums, ArrayList<String> failedMsgs) {
        ArrayList<String> colNumRow = new ArrayList<String>();
        ArrayList<String> colTokenSerNum = new ArrayList<String>();
        ArrayList<String> colFailedMessage = new ArrayList<String>() ;
        ArrayList<String> colUUIDs = new ArrayList<String>() ;

        int z1 = (failUUIDs.size()>10) ?10:failUUIDs.size();
        for (int i=0; i<z1; i++) {
            colTokenSerNum.add(failSerNums.get(i));
            colFailedMessage.add(failedMsgs.get(i));
            colUUIDs.add(failUUIDs.get(i));
            colNumRow.add(new Integer(i+1).toString());
        }

        if (failUUIDs.size()>13) {
            for (int j=0; j<3; j++ ) {
                colTokenSerNum.add(" ... ");
                colFailedMessage.add(" ... ");
                colUUIDs.add(" ... ");
                colNumRow.add(" ... ");
            }
        }
        if (failUUIDs.size()>10) {
            int next = failUUIDs .size() - 3;
            if (next < 10) {
                next = 10;
            }
            for (int i=next; i<failUUIDs.size(); i++) {
                colTokenSerNum.add(failSerNums.get(i));
                colFailedMessage.add(failedMsgs.get(i));
                colUUIDs.add(failUUIDs.get(i));
                colNumRow.add(new Integer(i+1).toString());
            }
        }

        // The four arrays share indexes, as failUUIDs, failSerNums and failedMsgs do.
        chal.setAttribute("failUUIDs", colUUIDs.toArray(new String[colUUIDs.size()]));
        chal.setAttribute("failSerNums", colTokenSerNum.toArray(new String[colTokenSerNum.size()]));
        chal.setAttribute("failMsgs", colFailedMessage.toArray(new String[colFailedMessage.size()]));
        chal.setAttribute("failColNum", colNumRow.toArray(new String[colNumRow.size()]));

        return chal;
    }

    /**
     * Authorize the operation on the token.
     * @param session
     *          - the session resulted from authentication
     * @param op - AdminOperationTO
     * @param t - Token to be authorized for
     * @param params - authorization params
     */
    static private void authorize(ISession session,AdminOperationTO.OpIdTO op, Token t, Map<String, String> params)  {
        // Passes the check to the server's authorization service with the token's object class. A
        // denial is thrown to the caller; nothing here catches it.
        BaseServerContext cx = J2seServerContext.getInstance();
        cx.getAuthorizationService().authorize(session, op,t,  t.getObjectClass() ,   params);
    }
}
