/*
 * Imports OATH tokens for a batch from PSKC data, read from a file or from any Reader and decoded
 * with a passphrase. The batch and its token policy are first completed through the query service.
 * They are then given, with the passphrase, to PskcSerializer, whose result is kept in tokenList
 * and returned. A missing file or a serializer runtime error is rethrown as a TokenException.
 */
package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.core.IQueryService;
import com.galtenex.am.dto.exception.BaseRuntimeException;
import com.galtenex.am.dto.exception.TokenException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.Reader;
import java.util.List;

public class DefaultOATHTokenImporter implements OATHTokenImporter {

    /**
     * Holds the list from the most recent successful load; each load replaces it.
     */
    private List<IToken> tokenList;

    @Override
    public List<IToken> loadTokensFromFile(final ITokenBatch batch, final String filename, final String passphrase) throws TokenException {
        try {
            // A missing file becomes a TokenException whose message begins with the exception's
            // class.
            return loadTokensFromReader(batch, new FileReader(filename), passphrase);
        } catch (final FileNotFoundException e) {
            throw new TokenException(e.getClass() + ": " + e.getMessage());
        }
    }

    @Override
    public List<IToken> loadTokensFromReader(final ITokenBatch batch, final Reader reader, final String passphrase) throws TokenException {
        final IServerContext context = J2seServerContext.getInstance();
        final IQueryService service = context.getQueryService();
        ITokenBatch completeBatch = batch;
        // An incomplete batch is replaced by its complete form first, so that its policy reference
        // can be resolved on the following lines.
        if (!batch.isComplete()) {
            completeBatch = (ITokenBatch)service.getCompleteObject(context.getServerSession(), batch, null, null);
        }
        final ITokenPolicy policy = (ITokenPolicy)service.getCompleteObject(context.getServerSession(), completeBatch.getPolicy(), null, null);
        final PskcSerializer serializer = new PskcSerializer(policy, completeBatch, passphrase);
        try {
            tokenList = serializer.serialize(reader, null);
            return tokenList;
        } catch (final BaseRuntimeException e) {
            throw new TokenException(e.getExtendedCode(), e.getMessage());
        }
    }

}
