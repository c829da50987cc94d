package com.galtenex.am.core.tokenmgmt;

import antlr.CharBuffer;
import antlr.CharScanner;
import antlr.CharStreamException;
import antlr.CharStreamIOException;
import antlr.InputBuffer;
import antlr.LexerSharedInputState;
import antlr.NoViableAltForCharException;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenStream;
import antlr.TokenStreamException;
import antlr.TokenStreamIOException;
import antlr.TokenStreamRecognitionException;

import java.io.Reader;
import java.util.Hashtable;

/**
 * Lexer of OCRA suite strings (RFC 6287) for {@link OcraSuiteParsed_AntlrParser}, e.g.
 * "OCRA-1:HOTP-SHA1-6:C-QN08-PSHA1-S064-T1M" gives SUITE("OCRA-") NUMBER(1) COLON
 * SHA("HOTP-SHA") NUMBER(1) DASH NUMBER(6) COLON COUNTER("C-") QUESTION("QN") NUMBER(08)
 * PINHASH("-PSHA") NUMBER(1) SESSION("-S") NUMBER(064) TIME("-T") NUMBER(1) TIMEUNIT(M).
 * Blanks are skipped.
 */
public class OcraSuiteParsed_AntlrLexer extends CharScanner implements OcraSuiteParsed_AntlrLexerTokenTypes, TokenStream
 {

public OcraSuiteParsed_AntlrLexer(Reader in) {
	this(new CharBuffer(in));
}

public OcraSuiteParsed_AntlrLexer(InputBuffer ib) {
	this(new LexerSharedInputState(ib));
}

public OcraSuiteParsed_AntlrLexer(LexerSharedInputState state) {
	super(state);
	// No literals are used and matching is case sensitive, so a lower-case suite fails on its
	// first letter.
	caseSensitiveLiterals = true;
	setCaseSensitive(true);
	literals = new Hashtable();
}

	public Token nextToken() throws TokenStreamException {
		for (;;) {
			resetText();
			int _ttype;
			try {
				char c = LA(1);
				switch (c) {
				case ' ': case '\t': case '\r': case '\n':
				{
					// IGNORES
					consume();
					// Blanks produce no token; the loop reads on.
					continue;
				}
				case ':':
				{
					match(':');
					_ttype = COLON;
					break;
				}
				case '-':
				{
					// The character after a dash decides the token. P, S and T start PINHASH,
					// SESSION and TIME; any other dash, as in "SHA1-6", is DASH. "C-" takes its
					// own dash.
					switch (LA(2)) {
					case 'P':
					{
						match("-PSHA");
						_ttype = PINHASH;
						break;
					}
					case 'S':
					{
						match("-S");
						_ttype = SESSION;
						break;
					}
					case 'T':
					{
						match("-T");
						_ttype = TIME;
						break;
					}
					default:
					{
						match('-');
						_ttype = DASH;
					}
					}
					break;
				}
				case 'O':
				{
					match("OCRA-");
					_ttype = SUITE;
					break;
				}
				case 'H':
				{
					// "HOTP-SHA" starts the crypto function; a lone H is the hour unit of a time step.
					if (LA(2) == 'O') {
						match("HOTP-SHA");
						_ttype = SHA;
					}
					else {
						match('H');
						_ttype = TIMEUNIT;
					}
					break;
				}
				// A bare S or M is a time unit. An S after a dash is already SESSION, so "T30S"
				// gives NUMBER(30) TIMEUNIT(S).
				case 'S': case 'M':
				{
					match(c);
					_ttype = TIMEUNIT;
					break;
				}
				case 'C':
				{
					match("C-");
					_ttype = COUNTER;
					break;
				}
				case 'Q':
				{
					match('Q');
					switch (LA(1)) {
					// The question format letter A, N or H belongs to QUESTION; its length comes
					// next as a NUMBER.
					case 'A': case 'N': case 'H':
						match(LA(1));
						break;
					default:
						throw new NoViableAltForCharException(LA(1), getFilename(), getLine(), getColumn());
					}
					_ttype = QUESTION;
					break;
				}
				case '0': case '1': case '2': case '3': case '4':
				case '5': case '6': case '7': case '8': case '9':
				{
					// A number keeps its leading zeros in the token text, e.g. "08".
					do {
						match(LA(1));
					} while (LA(1) >= '0' && LA(1) <= '9');
					_ttype = NUMBER;
					break;
				}
				default:
				{
					// End of input yields the EOF token instead of an error.
					if (c == EOF_CHAR) {
						uponEOF();
						_returnToken = makeToken(Token.EOF_TYPE);
						return _returnToken;
					}
					throw new NoViableAltForCharException(c, getFilename(), getLine(), getColumn());
				}
				}
				_returnToken = makeToken(_ttype);
				_returnToken.setText(getText());
				return _returnToken;
			}
			catch (RecognitionException e) {
				throw new TokenStreamRecognitionException(e);
			}
			catch (CharStreamException cse) {
				if (cse instanceof CharStreamIOException) {
					throw new TokenStreamIOException(((CharStreamIOException) cse).io);
				}
				else {
					throw new TokenStreamException(cse.getMessage());
				}
			}
		}
	}

}
