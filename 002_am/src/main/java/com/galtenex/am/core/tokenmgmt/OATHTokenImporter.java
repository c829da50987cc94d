/*
 * Contract for classes that build the IToken list of a batch from a seed source, read either by
 * file name or from a reader, using an init key.
 */
package com.galtenex.am.core.tokenmgmt;

import com.galtenex.am.dto.exception.TokenException;

import java.io.Reader;
import java.util.List;

public interface OATHTokenImporter
{

	List<IToken> loadTokensFromFile(ITokenBatch batch, String fileName, String initKey) throws TokenException;

	List<IToken> loadTokensFromReader(ITokenBatch batch, Reader reader, String initKey) throws TokenException;

}
