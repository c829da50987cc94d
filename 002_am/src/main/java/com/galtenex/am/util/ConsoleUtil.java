package com.galtenex.am.util;

/**
 * Console prompts for the command line tools. Input is read through the prompt methods of
 * {@link EncryptorUtil}, over one shared reader of System.in.
 */
public final class ConsoleUtil {

    /**
     * One static instance, so every prompt reads through the same shared reader of System.in.
     */
    private static final EncryptorUtil console = new EncryptorUtil();

    private ConsoleUtil() {
    }

    /**
     * Prints the tool's name and version framed by two rules.
     */
    public static void writeBanner(String title, String version) {
        String line = title + " " + version;
        StringBuilder rule = new StringBuilder();
        // The rule is four characters longer than the text: two for the indent before the line and
        // two to balance it. For example, "Tool 1.0" has 8 characters, so the rule has 12 '='
        // signs.
        for (int i = 0; i < line.length() + 4; i++) {
            rule.append('=');
        }
        System.out.println(rule);
        System.out.println("  " + line);
        System.out.println(rule);
    }

    /**
     * Empty input or end of stream gives defaultString, which may itself be null.
     */
    public static String inputString(String prompt, String defaultString) {
        return console.inputString(prompt, defaultString);
    }

    /**
     * Input that is not a number, empty input included, gives defaultInt.
     */
    public static int inputInteger(String prompt, int defaultInt) {
        return console.inputInteger(prompt, defaultInt);
    }
}
