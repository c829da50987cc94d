/*
 * Token type numbers shared by the suite lexer and parser. Each value indexes the parser's
 * _tokenNames, so SUITE = 4 names "SUITE".
 */
package com.galtenex.am.core.tokenmgmt;

public interface OcraSuiteParsed_AntlrLexerTokenTypes {
    int EOF = 1;
    int NULL_TREE_LOOKAHEAD = 3;
    int SUITE = 4;
    int SHA = 5;
    int COUNTER = 6;
    int NUMBER = 7;
    int PINHASH = 8;
    int SESSION = 9;
    int TIME = 10;
    int TIMEUNIT = 11;
    int QUESTION = 12;
    int COLON = 13;
    int DASH = 14;
    int END = 15;
    int IGNORES = 16;
}
