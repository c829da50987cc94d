/*
 * Shared constants for a 5250 host-terminal session layer. They cover session property keys and
 * their string-coded values, screen-size and update-source codes, OS_OHIO_PLAIN_* flags, color
 * codes, masks for a packed extended-attribute byte, 5250 attribute and line-graphic codes, AID
 * key byte values, and bracketed keystroke mnemonics. Any class that implements the interface
 * inherits them as public static final fields.
 */
package com.galtenex.am.core.privpwd;

public interface OhioConstants {
    String OS_OHIO_VERSION_LEVEL = "OHIO 1.00";
    String OS_OHIO_VENDER_NAME = "OS_OHIO";
    String OS_OHIO_VENDER_PRODUCT_VERSION = "OS_OHIO 1.00";

    // Session property field names
    String OS_OHIO_SESSION_HOST = "OS_OHIO_SESSION_HOST";
    String OS_OHIO_SESSION_HOST_PORT = "OS_OHIO_SESSION_HOST_PORT";
    String OS_OHIO_SESSION_NAME = "OS_OHIO_SESSION_HOST_NAME";
    String OS_OHIO_SESSION_CONFIG_RESOURCE = "OS_OHIO_SESSION_CONFIG_RESOURCE";
    String OS_OHIO_SESSION_TYPE = "OS_OHIO_SESSION_HOST_TYPE";
    String OS_OHIO_SESSION_TN_ENHANCED = "OS_OHIO_SESSION_TN_ENHANCED";
    String OS_OHIO_SESSION_SCREEN_SIZE = "OS_OHIO_SESSION_SCREEN_SIZE";
    String OS_OHIO_SESSION_CODE_PAGE = "OS_OHIO_SESSION_CODE_PAGE";

    /**
     * The session type is held as a string so it can be compared directly with session property
     * values; 5250 is the only type defined here.
     */
    String OS_OHIO_SESSION_TYPE_5250_STR = "2";

    /**
     * The string pair here and the int pair below carry the same codes, 0 and 1, so a new size
     * must be added to both pairs with matching values.
     */
    String OS_OHIO_SCREEN_SIZE_24X80_STR = "0";
    String OS_OHIO_SCREEN_SIZE_27X132_STR = "1";

    int OS_OHIO_SCREEN_SIZE_24X80 = 0;
    int OS_OHIO_SCREEN_SIZE_27X132 = 1;

    // Update sources
    int OS_OHIO_UPDATE_CLIENT = 0;
    /**
     * Client is 0 and host is 1.
     */
    int OS_OHIO_UPDATE_HOST = 1;

    // Plain values
    int OS_OHIO_PLAIN_TEXT = 1;
    /**
     * Each value from 1 to 32 is a separate power of two, so they can be ORed to ask for several
     * at once; for example, TEXT|COLOR|FIELD = 1+2+4 = 7.
     */
    int OS_OHIO_PLAIN_COLOR = 2;
    int OS_OHIO_PLAIN_FIELD = 4;
    int OS_OHIO_PLAIN_EXTENDED = 8;
    int OS_OHIO_PLAIN_EXTENDED_GRAPHIC = 16;
    int OS_OHIO_PLAIN_EXTENDED_FIELD = 32;

    // Color values
    int OS_OHIO_COLOR_BLACK = 0;
    /**
     * These codes are not contiguous: 6 and 8 to 13 are absent and yellow is 14. Treat them as
     * keys, not as array indexes.
     */
    int OS_OHIO_COLOR_BLUE = 1;
    int OS_OHIO_COLOR_GREEN = 2;
    int OS_OHIO_COLOR_CYAN = 3;
    int OS_OHIO_COLOR_RED = 4;
    int OS_OHIO_COLOR_MAGENTA = 5;
    int OS_OHIO_COLOR_WHITE = 7;
    int OS_OHIO_COLOR_YELLOW = 14;

    // Bitmasks for extended field
    int OS_OHIO_EXTENDED_HILITE = 0xc0;
    /**
     * The three masks split one attribute byte without overlap and together cover 0xff. Example:
     * 0x9a & 0xc0 = 0x80, shifted right 6 gives 2 (reverse video); 0x9a & 0x38 = 0x18, shifted
     * right 3 gives 3 (pink).
     */
    int OS_OHIO_EXTENDED_COLOR = 0x38;
    int OS_OHIO_EXTENDED_RESERVED = 0x07;

    // Extended field, highlight values
    int OS_OHIO_EXTENDED_HILITE_NORMAL = 0;
    /**
     * The values 0 to 3 exactly fill the two bits selected by OS_OHIO_EXTENDED_HILITE.
     */
    int OS_OHIO_EXTENDED_HILITE_BLINK = 1;
    int OS_OHIO_EXTENDED_HILITE_REVERSEVIDEO = 2;
    int OS_OHIO_EXTENDED_HILITE_UNDERSCORE = 3;

    // Extended field, color values
    int OS_OHIO_EXTENDED_COLOR_DEFAULT = 0;
    /**
     * The values 0 to 7 fill the three bits of OS_OHIO_EXTENDED_COLOR. They differ from the
     * OS_OHIO_COLOR_* codes (red is 2 here and 4 there), so the two sets must not be mixed.
     */
    int OS_OHIO_EXTENDED_COLOR_BLUE = 1;
    int OS_OHIO_EXTENDED_COLOR_RED = 2;
    int OS_OHIO_EXTENDED_COLOR_PINK = 3;
    int OS_OHIO_EXTENDED_COLOR_GREEN = 4;
    int OS_OHIO_EXTENDED_COLOR_TURQUOISE = 5;
    int OS_OHIO_EXTENDED_COLOR_YELLOW = 6;
    int OS_OHIO_EXTENDED_COLOR_WHITE = 7;

    // 5250 extended attributes
    int OS_OHIO_EXTENDED_5250_REVERSE = 0x80;
    /**
     * These are single-bit flags. COL_SEP and GRAPHIC both equal 0x10, so a test against either
     * constant matches the same bit.
     */
    int OS_OHIO_EXTENDED_5250_UNDERLINE = 0x40;
    int OS_OHIO_EXTENDED_5250_BLINK = 0x20;
    int OS_OHIO_EXTENDED_5250_COL_SEP = 0x10;
    int OS_OHIO_EXTENDED_5250_GRAPHIC = 0x10;

    // 5250 extended graphic attributes
    int OS_OHIO_EXTENDED_5250_GRAPHIC_TOP_LEFT = 17;
    /**
     * Codes 17 to 24 are contiguous and go around a box from top-left to bottom-right, so a range
     * test of 17..24 finds any line-graphic code.
     */
    int OS_OHIO_EXTENDED_5250_GRAPHIC_TOP = 18;
    int OS_OHIO_EXTENDED_5250_GRAPHIC_TOP_RIGHT = 19;
    int OS_OHIO_EXTENDED_5250_GRAPHIC_LEFT = 20;
    int OS_OHIO_EXTENDED_5250_GRAPHIC_RIGHT = 21;
    int OS_OHIO_EXTENDED_5250_GRAPHIC_BOTTOM_LEFT = 22;
    int OS_OHIO_EXTENDED_5250_GRAPHIC_BOTTOM = 23;
    int OS_OHIO_EXTENDED_5250_GRAPHIC_BOTTOM_RIGHT = 24;

    // 5250 extended text field attributes
    int OS_OHIO_EXTENDED_5250_FIELD_START = 0x01;
    /**
     * Start, middle and end use separate bits (1, 2, 4), so they can be combined in one value.
     */
    int OS_OHIO_EXTENDED_5250_FIELD_MIDDLE = 0x02;
    int OS_OHIO_EXTENDED_5250_FIELD_END = 0x04;

    // aid keys
    int AID_CLEAR = 0xbd;
    int AID_ENTER = 0xf1;
    int AID_HELP = 0xf3;
    int AID_ROLL_UP = 0xf4;
    int AID_ROLL_DOWN = 0xf5;
    int AID_ROLL_LEFT = 0xd9;
    int AID_ROLL_RIGHT = 0xda;
    int AID_PRINT = 0xf6;

    /**
     * PF1 to PF12 are 0x30 plus the key number, and PF13 to PF24 are 0xb0 plus the key number
     * minus 12. For example, PF15 = 0xb0 + 3 = 0xb3.
     */
    int AID_PF1 = 0x31;
    int AID_PF2 = 0x32;
    int AID_PF3 = 0x33;
    int AID_PF4 = 0x34;
    int AID_PF5 = 0x35;
    int AID_PF6 = 0x36;
    int AID_PF7 = 0x37;
    int AID_PF8 = 0x38;
    int AID_PF9 = 0x39;
    int AID_PF10 = 0x3a;
    int AID_PF11 = 0x3b;
    int AID_PF12 = 0x3c;
    int AID_PF13 = 0xb1;
    int AID_PF14 = 0xb2;
    int AID_PF15 = 0xb3;
    int AID_PF16 = 0xb4;
    int AID_PF17 = 0xb5;
    int AID_PF18 = 0xb6;
    int AID_PF19 = 0xb7;
    int AID_PF20 = 0xb8;
    int AID_PF21 = 0xb9;
    int AID_PF22 = 0xba;
    int AID_PF23 = 0xbb;
    int AID_PF24 = 0xbc;

    // AID mnemonics
    String OS_OHIO_MNEMONIC_CLEAR = "[clear]";
    /**
     * Each mnemonic is a lowercase word in square brackets.
     */
    String OS_OHIO_MNEMONIC_ENTER = "[enter]";
    String OS_OHIO_MNEMONIC_HELP = "[help]";
    String OS_OHIO_MNEMONIC_PAGE_DOWN = "[pgdown]";
    String OS_OHIO_MNEMONIC_PAGE_UP = "[pgup]";
    String OS_OHIO_MNEMONIC_PRINT = "[print]";

    // PF key mnemonics
    String OS_OHIO_MNEMONIC_PF1 = "[pf1]";
    String OS_OHIO_MNEMONIC_PF2 = "[pf2]";
    String OS_OHIO_MNEMONIC_PF3 = "[pf3]";
    String OS_OHIO_MNEMONIC_PF4 = "[pf4]";
    String OS_OHIO_MNEMONIC_PF5 = "[pf5]";
    String OS_OHIO_MNEMONIC_PF6 = "[pf6]";
    String OS_OHIO_MNEMONIC_PF7 = "[pf7]";
    String OS_OHIO_MNEMONIC_PF8 = "[pf8]";
    String OS_OHIO_MNEMONIC_PF9 = "[pf9]";
    String OS_OHIO_MNEMONIC_PF10 = "[pf10]";
    String OS_OHIO_MNEMONIC_PF11 = "[pf11]";
    String OS_OHIO_MNEMONIC_PF12 = "[pf12]";
    String OS_OHIO_MNEMONIC_PF13 = "[pf13]";
    String OS_OHIO_MNEMONIC_PF14 = "[pf14]";
    String OS_OHIO_MNEMONIC_PF15 = "[pf15]";
    String OS_OHIO_MNEMONIC_PF16 = "[pf16]";
    String OS_OHIO_MNEMONIC_PF17 = "[pf17]";
    String OS_OHIO_MNEMONIC_PF18 = "[pf18]";
    String OS_OHIO_MNEMONIC_PF19 = "[pf19]";
    String OS_OHIO_MNEMONIC_PF20 = "[pf20]";
    String OS_OHIO_MNEMONIC_PF21 = "[pf21]";
    String OS_OHIO_MNEMONIC_PF22 = "[pf22]";
    String OS_OHIO_MNEMONIC_PF23 = "[pf23]";
    String OS_OHIO_MNEMONIC_PF24 = "[pf24]";

    // Physical function key mnemonics
    String OS_OHIO_MNEMONIC_BACK_SPACE = "[backspace]";
    String OS_OHIO_MNEMONIC_BACK_TAB = "[backtab]";
    String OS_OHIO_MNEMONIC_UP = "[up]";
    String OS_OHIO_MNEMONIC_DOWN = "[down]";
    String OS_OHIO_MNEMONIC_LEFT = "[left]";
    String OS_OHIO_MNEMONIC_RIGHT = "[right]";
    String OS_OHIO_MNEMONIC_DELETE = "[delete]";
    String OS_OHIO_MNEMONIC_TAB = "[tab]";

    String OS_OHIO_MNEMONIC_END_OF_FIELD = "[eof]";
    String OS_OHIO_MNEMONIC_ERASE_EOF = "[eraseeof]";
    String OS_OHIO_MNEMONIC_ERASE_FIELD = "[erasefld]";
    String OS_OHIO_MNEMONIC_INSERT = "[insert]";
    String OS_OHIO_MNEMONIC_HOME = "[home]";

    // Keypad mnemonics
    String OS_OHIO_MNEMONIC_KEYPAD0 = "[keypad0]";
    String OS_OHIO_MNEMONIC_KEYPAD1 = "[keypad1]";
    String OS_OHIO_MNEMONIC_KEYPAD2 = "[keypad2]";
    String OS_OHIO_MNEMONIC_KEYPAD3 = "[keypad3]";
    String OS_OHIO_MNEMONIC_KEYPAD4 = "[keypad4]";
    String OS_OHIO_MNEMONIC_KEYPAD5 = "[keypad5]";
    String OS_OHIO_MNEMONIC_KEYPAD6 = "[keypad6]";
    String OS_OHIO_MNEMONIC_KEYPAD7 = "[keypad7]";
    String OS_OHIO_MNEMONIC_KEYPAD8 = "[keypad8]";
    String OS_OHIO_MNEMONIC_KEYPAD9 = "[keypad9]";
    /**
     * The period, comma and minus keypad keys use the literal punctuation character inside the
     * brackets.
     */
    String OS_OHIO_MNEMONIC_KEYPAD_PERIOD = "[keypad.]";
    String OS_OHIO_MNEMONIC_KEYPAD_COMMA = "[keypad,]";
    String OS_OHIO_MNEMONIC_KEYPAD_MINUS = "[keypad-]";

    String OS_OHIO_MNEMONIC_FIELD_EXIT = "[fldext]";
    String OS_OHIO_MNEMONIC_FIELD_PLUS = "[field+]";
    String OS_OHIO_MNEMONIC_FIELD_MINUS = "[field-]";
    String OS_OHIO_MNEMONIC_BEGIN_OF_FIELD = "[bof]";

    // function key mnemonics
    String OS_OHIO_MNEMONIC_PA1 = "[pa1]";
    String OS_OHIO_MNEMONIC_PA2 = "[pa2]";
    String OS_OHIO_MNEMONIC_PA3 = "[pa3]";

    String OS_OHIO_MNEMONIC_SYSREQ = "[sysreq]";
    String OS_OHIO_MNEMONIC_RESET = "[reset]";

}
