/*
 * Imports token seeds into a token batch and, optionally, a token group. commit resolves the batch
 * and group to UUIDs and passes them in params to TokenImportApplication. The seed file it imports
 * is either the one named by fileName or one written by writeSeeds from seed maps carried in the
 * instruction. A written file is deleted after the import whether or not it succeeds, while a
 * named file is left in place. The imported tokens' UUIDs and serial numbers come back as two
 * parallel arrays in the result value.
 */
package com.galtenex.am.core.util.instruction;

import com.galtenex.am.core.tokenmgmt.ITokenBatch;
import com.galtenex.am.core.tokenmgmt.Token;
import com.galtenex.am.core.tokenmgmt.TokenGroup;
import com.galtenex.am.core.tokenmgmt.TokenImportApplication;
import com.galtenex.am.core.tokenmgmt.TokenRepository;
import com.galtenex.am.dto.bean.ChallengeTO;
import com.galtenex.am.dto.bean.InstructionBean;
import com.galtenex.am.dto.bean.ResultTO;
import com.galtenex.am.dto.exception.BaseException;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.dto.exception.UpdateException;
import com.galtenex.am.server.service.OATHTokenSeedData;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.util.encoders.Hex;

public class TI_ImportToken extends AbstractTopLevelInstruction
{
	/**
	 * Maps the numeric "algorithm" field of a seed map to an OATH algorithm: 1 is time based, 2
	 * event based and 3 challenge response, 0 gives null, and any other value throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final String[] ALGORITHMS = {null, OATHTokenSeedData.TIME_BASED,
			OATHTokenSeedData.EVENT_BASED, OATHTokenSeedData.CHALLENGE_RESPONSE};

	private ResultTO result;
	private InstructionBean instruction;

	@Override
	void init(InstructionBean bean)
	{
		this.instruction = bean;		
	}

	@Override
	public void cancel()
	{

	}

	/**
	 * Imports the seeds the instruction carries, written as one PSKC file, or else the vendor's
	 * seed file it names by "fileName", into its token batch and, when it names one, its token
	 * group. The result holds the UUIDs and serial numbers of the imported tokens.
	 */
	@Override
	public void commit() throws BaseException
	{
		TokenRepository repo = new TokenRepository();
		// A copy, so the batchUUID and groupUUID entries added below never change the map
		// getParams returns.
		Map<String, String> params = new HashMap<String, String>();
		if (getParams() != null)
			params.putAll(getParams());
		String batchId = instruction.getStringParam("batchId");
		// The caller's params also reach the batch and group lookups.
		ITokenBatch batch = repo.findTokenBatchById(getSession(), batchId, false, params);
		if (batch == null)
			throw new UpdateException.ObjectNotFound("TokenBatch id=" + batchId);
		params.put("batchUUID", batch.getUUID());
		String groupId = instruction.getStringParam("groupId");
		if (groupId != null) {
			TokenGroup group = repo.findTokenGroupById(getSession(), groupId, false, params);
			if (group == null)
				throw new UpdateException.ObjectNotFound("TokenGroup id=" + groupId);
			params.put("groupUUID", group.getUUID());
		}

		Object seeds = instruction.getParam("seeds");
		// When both are given, the seeds win and fileName is ignored.
		if (seeds == null && instruction.getStringParam("fileName") == null)
			throw new UpdateException.InvalidField("seeds or fileName should be specified");
		File file = seeds == null ? new File(instruction.getStringParam("fileName")) : writeSeeds(seeds);
		List<Token> tokens;
		try {
			// Vendor, initKey, operKey and adminKey are read from the instruction and passed
			// straight through with the file's path.
			tokens = new TokenImportApplication().importTokenSeedFile(getSession(), null,
					instruction.getStringParam("vendor"), file.getPath(), instruction.getStringParam("initKey"),
					instruction.getStringParam("operKey"), instruction.getStringParam("adminKey"), params);
		} finally {
			// Only the temporary file from writeSeeds is deleted; because this is a finally block,
			// that file is removed after a failed import too.
			if (seeds != null)
				file.delete();
		}
		// Parallel arrays: tokenUUIDs[i] and tokenSerNums[i] describe the i-th imported token, in
		// the order the import returned them.
		String[] uuids = new String[tokens.size()];
		String[] serialNums = new String[tokens.size()];
		for (int i = 0; i < uuids.length; i++) {
			uuids[i] = tokens.get(i).getUUID();
			serialNums[i] = tokens.get(i).getSerialNum();
		}
		ChallengeTO c = new ChallengeTO();
		c.setAttribute("tokenUUIDs", uuids);
		c.setAttribute("tokenSerNums", serialNums);
		result = new ResultTO();
		result.setValue(c);
	}

	/**
	 * Writes the OATH seed data beans (as 004_clientcore's TokenSeedDataBean sends them) into a
	 * PSKC file in the work directory.
	 */
	private File writeSeeds(Object seeds)
	{
		// Accepts the seeds as an array or a Collection, where any other type fails the cast; each
		// element must be a Map.
		Collection<?> list = seeds instanceof Object[] ? Arrays.asList((Object[])seeds) : (Collection<?>)seeds;
		List<OATHTokenSeedData> data = new ArrayList<OATHTokenSeedData>();
		for (Object o : list) {
			Map<?, ?> m = (Map<?, ?>)o;
			OATHTokenSeedData d = OATHTokenSeedData.newInstance((String)m.get("manufacturer"),
					(String)m.get("serialNo"), (String)m.get("model"));
			// algorithm and secretHex are read without null checks, so each map needs both; the
			// later fields are set only when present.
			d.setAlgorithm(ALGORITHMS[((Number)m.get("algorithm")).intValue()]);
			// Bouncy Castle's Hex turns the hexadecimal text into the raw secret bytes.
			d.setSecret(Hex.decode((String)m.get("secretHex")));
			// Numeric fields are read through Number, so Integer, Long or Double values all work,
			// with a fractional value truncated.
			if (m.get("respLength") != null)
				d.setResponseLength(((Number)m.get("respLength")).intValue());
			if (m.get("counter") != null)
				d.setCounter(((Number)m.get("counter")).longValue());
			if (m.get("time") != null)
				d.setTime(((Number)m.get("time")).longValue());
			if (m.get("timeInterval") != null)
				d.setTimeInterval(((Number)m.get("timeInterval")).longValue());
			if (m.get("timeDrift") != null)
				d.setTimeDrift(((Number)m.get("timeDrift")).longValue());
			if (m.get("ocraSuite") != null)
				d.setOcraSuite((String)m.get("ocraSuite"));
			data.add(d);
		}
		try {
			// The work directory is created if absent, and createTempFile picks a unique name in
			// it that starts with "import-" and ends with ".pskc".
			File dir = new File(getServerContext().getWorkDir());
			dir.mkdirs();
			File f = File.createTempFile("import-", ".pskc", dir);
			// The serialized seed data is written as UTF-8.
			Files.write(f.toPath(), OATHTokenSeedData.serialize(data).getBytes(StandardCharsets.UTF_8));
			return f;
		} catch (Exception e) {
			// Any failure while creating or writing the file is rethrown unchecked, keeping the
			// cause.
			throw new SystemException.JavaRuntimeException("Failed to write the token seeds", e);
		}
	}

	@Override
	public void execute()
	{

	}

	@Override
	public Object getObject()
	{
		return null;
	}
	
	@Override
	public ResultTO getResult()
	{
		return this.result;
	}

}
