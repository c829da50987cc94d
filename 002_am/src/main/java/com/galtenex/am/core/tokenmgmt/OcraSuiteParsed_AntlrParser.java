/*
 * Parses an OCRA suite with one token of lookahead. suite reads a version number, a hash number,
 * an optional response length, an optional counter, the question part, then an optional pin hash,
 * session and time part in that fixed order. The results are written into the Been passed in. time
 * converts the time step into seconds. Both rule methods recover by skipping to EOF. suite
 * rethrows the error afterwards, while time does not.
 */
package com.galtenex.am.core.tokenmgmt;

import antlr.LLkParser;
import antlr.NoViableAltException;
import antlr.ParserSharedInputState;
import antlr.RecognitionException;
import antlr.TokenBuffer;
import antlr.TokenStream;
import antlr.TokenStreamException;
import antlr.collections.impl.BitSet;

import com.galtenex.am.core.util.TypeUtil;

public class OcraSuiteParsed_AntlrParser extends LLkParser       implements OcraSuiteParsed_AntlrLexerTokenTypes
 {

protected OcraSuiteParsed_AntlrParser(TokenBuffer tokenBuf, int k) {
  super(tokenBuf,k);
  tokenNames = _tokenNames;
}

/**
 * The public constructors fix the lookahead at 1, which matches the single LA(1) switches in the
 * rule methods.
 */
public OcraSuiteParsed_AntlrParser(TokenBuffer tokenBuf) {
  this(tokenBuf,1);
}

protected OcraSuiteParsed_AntlrParser(TokenStream lexer, int k) {
  super(lexer,k);
  tokenNames = _tokenNames;
}

public OcraSuiteParsed_AntlrParser(TokenStream lexer) {
  this(lexer,1);
}

public OcraSuiteParsed_AntlrParser(ParserSharedInputState state) {
  super(state,1);
  tokenNames = _tokenNames;
}

	public final void time(
		OcraSuiteParsed_Antlr.Been been
	) throws RecognitionException, TokenStreamException {
		
		
		antlr.Token  tn = null;
		antlr.Token  tu = null;
		
		try {      // for error handling
			// Expects TIME, NUMBER and TIMEUNIT in sequence. An H unit multiplies by 3600, so 2
			// hours becomes 7200, and an M unit multiplies by 60. Any other unit leaves the number
			// unchanged.
			match(TIME);
			tn = LT(1);
			match(NUMBER);
			tu = LT(1);
			match(TIMEUNIT);
			
			    if(tn != null) {
			        been.timeInterval = TypeUtil.parseInt(tn.getText(), 0);
			        switch( tu.getText().charAt(0) ) {
			            case 'H': been.timeInterval *= (60 * 60); break;
			            case 'M': been.timeInterval *= 60;break;
			        }
			    }
			
		}
		catch (RecognitionException ex) {
			reportError(ex);
			recover(ex,_tokenSet_0);
		}
	}
	
	public final void suite(
		OcraSuiteParsed_Antlr.Been been
	) throws RecognitionException, TokenStreamException {
		
		
		antlr.Token  v = null;
		antlr.Token  s = null;
		antlr.Token  rlen = null;
		antlr.Token  q = null;
		antlr.Token  qlen = null;
		
		try {      // for error handling
			// A SUITE token starts the full grammar, while token type 1, EOF, accepts empty input.
			switch ( LA(1)) {
			case SUITE:
			{
				match(SUITE);
				v = LT(1);
				match(NUMBER);
				match(COLON);
				match(SHA);
				s = LT(1);
				match(NUMBER);
				switch ( LA(1)) {
				case DASH:
				{
					match(DASH);
					rlen = LT(1);
					match(NUMBER);
					// The response length is set only when a dash follows the hash number, and
					// otherwise stays 0.
					been.responseLength = TypeUtil.parseInt(rlen.getText(),0);
					break;
				}
				case COLON:
				{
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				// The colon is consumed here in both cases, because the dash branch stops right
				// after its number.
				match(COLON);
				{
				switch ( LA(1)) {
				case COUNTER:
				{
					match(COUNTER);
					been.useCounter = true;
					break;
				}
				case QUESTION:
				{
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
				// The question token is kept for its text, whose remainder after the first
				// character becomes the challenge format.
				q = LT(1);
				match(QUESTION);
				qlen = LT(1);
				match(NUMBER);
				{
				// An optional pin hash, an optional session part and an optional time part may
				// follow the question.
				switch ( LA(1)) {
				case PINHASH:
				{
					// The number after the pin hash is consumed but not stored, and only the flag
					// is recorded.
					match(PINHASH);
					been.useHashedPin = true;
					match(NUMBER);
					break;
				}
				case EOF:
				case SESSION:
				case TIME:
				{
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
				{
				switch ( LA(1)) {
				case SESSION:
				{
					match(SESSION);
					// As with the pin hash, only the flag is kept and the following number is
					// discarded.
					been.useSessionInf = true;
					match(NUMBER);
					break;
				}
				case EOF:
				case TIME:
				{
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
				{
				switch ( LA(1)) {
				case TIME:
				{
					time(been);
					break;
				}
				case EOF:
				{
					break;
				}
				default:
				{
					throw new NoViableAltException(LT(1), getFilename());
				}
				}
				}
				break;
			}
			case 1:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			
			    // These values are taken from the tokens saved during the match, after the grammar
			    // has finished.
			    been.shaType = TypeUtil.parseInt(s.getText(), 0);
			    been.challengeLength = TypeUtil.parseInt(qlen.getText(), 0);
			    been.challengeFormat = q.getText().substring(1);
			
		}
		catch (RecognitionException ex) {
			reportError(ex);
			// Errors are reported and input skipped up to EOF, the only token in _tokenSet_0, then
			// the error is thrown on to the caller.
			recover(ex,_tokenSet_0);
			throw ex;
		}
	}
	
	
	/**
	 * Indexed by token type number, with placeholder names at indexes 0 and 2.
	 */
	public static final String[] _tokenNames = {
		"<0>",
		"EOF",
		"<2>",
		"NULL_TREE_LOOKAHEAD",
		"SUITE",
		"SHA",
		"COUNTER",
		"NUMBER",
		"PINHASH",
		"SESSION",
		"TIME",
		"TIMEUNIT",
		"QUESTION",
		"COLON",
		"DASH",
		"END",
		"IGNORES"
	};
	
	private static final long[] mk_tokenSet_0() {
		// The value 2L sets bit 1 only, which is token type EOF, making EOF the sole resync point
		// for error recovery.
		long[] data = { 2L, 0L};
		return data;
	}
	public static final BitSet _tokenSet_0 = new BitSet(mk_tokenSet_0());
	
}
