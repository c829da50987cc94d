/*
 * Runs an interactive console tool that lets a user pick an encryptor, set or generate its user
 * salt, and print an encrypted passphrase. main may replace the encryptor list, then menuMain
 * shows a numbered list and hands the chosen IEncryptor to menuEncryptor. Plain input comes from
 * one BufferedReader on System.in held by the instance, secrets through PasswordField, and each
 * prompt falls back to a default on empty, missing or unreadable input.
 */
package com.galtenex.am.util;

import com.galtenex.am.util.encryptor.Base64Encoder;
import com.galtenex.am.util.encryptor.ClearTextEncoder;
import com.galtenex.am.util.encryptor.HostBasedPbeEncryptor;
import com.galtenex.am.util.encryptor.HostBasedTripleDesEncryptor;
import com.galtenex.am.util.encryptor.HostBasedXorEncryptor;
import com.galtenex.am.util.encryptor.PbeEncryptor;
import com.galtenex.am.util.encryptor.TripleDesEncryptor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class EncryptorUtil {

    /**
     * Shared by inputString and pause, so lines are consumed from System.in in the order the
     * prompts are shown.
     */
    private BufferedReader console = new BufferedReader(new InputStreamReader(System.in));

    /**
     * Example: with default 0, pressing Enter yields "0" and returns 0; "abc" fails to parse,
     * prints a warning and also returns 0.
     */
    int inputInteger(String prompt, int defaultInt) {

        String s = inputString(prompt, String.valueOf(defaultInt));
        try {
            return Integer.valueOf(s.trim());
        } catch (Exception e) {
            System.err.println("WARNING: " + e.getClass().getName() + ", " + e.getMessage());
            System.err.println("  Assume default value: " + defaultInt);
            return defaultInt;
        }
    }
    
    /**
     * An empty prompt with default "0" shows "Enter selection (default: [0]) --> "; end of input
     * or an empty line returns the default, which may itself be null.
     */
    String inputString(String prompt, String defaultString) {
        String line = null;

        if (prompt == null || prompt.length() == 0) {
            prompt = "Enter selection";
        }
        
        if (defaultString != null && defaultString.length() > 0) {
            prompt += " (default: [" + defaultString + "])";
        }
        
        prompt += " --> ";

        try {
            System.out.println();
            System.out.print(prompt);
            System.out.flush();

            // Waits 200 ms after flushing the prompt before blocking on readLine; an interruption
            // here is caught below and the default is used.
            Thread.sleep(200); 
            
            line = console.readLine();

            System.out.println();
            
        } catch (Exception e) {
            System.err.println("WARNING: " + e.getMessage());
        }
        if (line == null || line.length() == 0)
            line = defaultString;
        
        return line;
    }
    
    /**
     * Same prompt rules as inputString, but the value is read through PasswordField.getPassword; a
     * null result or any exception falls back to the default.
     */
    String inputSecret(String prompt, String defaultString) {
        
        String line = null;

        if (prompt == null || prompt.length() == 0) {
            prompt = "Enter selection";
        }
        
        if (defaultString != null && defaultString.length() > 0) {
            prompt += " (default: [" + defaultString + "])";
        }
        
        prompt += " --> ";

        try {
            System.out.println();
            
            char[] pwd = PasswordField.getPassword(System.in, prompt);
            line = pwd != null ? new String(pwd) : defaultString;
            System.out.println();
            
        } catch (Exception e) {
            System.err.println("WARNING: " + e.getMessage());
        }
        if (line == null || line.length() == 0)
            line = defaultString;
        
        return line;
    }
    
    /**
     * Asks twice and loops until both entries match, except that an entry equal to the default is
     * accepted at once; with the default "passphrase", pressing Enter returns "passphrase" without
     * a confirmation prompt.
     */
    String inputSecretConfirm(String prompt, String confirmPrompt, String defaultString) {
        
        String line = null;
        try {
            while (true) {
                line = inputSecret(prompt, defaultString);
                if (defaultString != null && defaultString.equals(line)) {
                    break;
                }
                
                // The confirmation has no default, so an empty confirmation never matches a
                // non-empty first entry and the loop repeats.
                String line2 = inputSecret(confirmPrompt, null);
                if (line.equals(line2)) {
                    break;
                }
                System.out.println("The values do not match. Please try again");
            }
        }
        catch (Exception e) {
            System.err.println("WARNING: " + e.getMessage());
            
            if (line == null || line.length() == 0)
                line = defaultString;
        }
        return line;
    }

    /**
     * Prompt goes to standard error; any line, including an empty one, continues, and a read
     * failure is ignored.
     */
    void pause() {
        System.err.print("\nPress [Enter] to continue ... ");
        try {
            console.readLine();
        } catch (IOException e) {
        }
    }
    
    /**
     * Loops until 0 is entered; options 2 and 3 are listed and acted on only when the encryptor
     * supports a user salt, any other number just redraws the menu, and the id is reread and
     * printed after each salt change.
     */
    public void menuEncryptor(String menuId, IEncryptor encryptor) {
        
        int choice = -1;
        do
        {
            System.out.println("\n\n- Menu: " + menuId + " - Encryptor Menu - ");
            System.out.println("\n- EncryptorId: " + encryptor.getEncryptorId() + "\n");
            
            System.out.println("\n0. Back to main");
            System.out.println("1. Encrypt a passphrase");

            if (encryptor.isUserSaltSupported()) {
                System.out.println("2. Enter a user salt for this encryptor");
                System.out.println("3. Generate a new random user salt");
            }
            
            choice = inputInteger("", 0);
            
            String line = null;
            switch (choice) {
            case 1:
                line = inputSecretConfirm("Enter passphrase to be encrypted", "Confirm passphrase to be encrypted", "passphrase");
                line = encryptor.encryptAndEncode(line);
                System.out.println("Encrypted passphrase: " + line);
                System.out.println("EncryptorId: " + encryptor.getEncryptorId());
                
                System.out.println("\nSingleFieldEncryptedValue: \n\t" + encryptor.getEncryptorId() + ":" + line);
                
                pause();
                break;
                
            case 2:
                if (encryptor.isUserSaltSupported()) {
                    line = inputString("Enter user salt to be added into encryptor", "");
                    encryptor.setUserSalt(line);
                    System.out.println("New EncryptorId: " + encryptor.getEncryptorId());
                    pause();
                }
                break;

            case 3:
                if (encryptor.isUserSaltSupported()) {
                    System.out.print("Generating a random user salt ... ");
                    // Six bytes from CryptoUtil.getSecureRandomBytes are Base64-encoded and turned
                    // into a string to serve as the new salt.
                    encryptor.setUserSalt(EncodingUtil.toString(Base64.encode(CryptoUtil.getSecureRandomBytes(6))));
                    System.out.println("done");
                    System.out.println("New EncryptorId: " + encryptor.getEncryptorId());
                    pause();
                }
                break;
            }
        }
        while (choice != 0);
    }
    
    /**
     * Menu numbers are one-based: with three encryptors, entering 2 opens allEncryptors[1], while
     * 0 exits and numbers outside 1 to 3 redraw the list.
     */
    public void menuMain() {
        
        int choice = -1;
        IEncryptor[] allEncryptors = BaseEncryptor.getAllEncryptors(EncryptorUtil.class.getClassLoader());
        String menuId = "";
        
        do
        {
            System.out.println("\n\n- Main Menu - ");
            System.out.println("\n0. Exit");
            for (int i = 0; i<allEncryptors.length; i++) {
                System.out.println(1+i + ". " + allEncryptors[i].getEncryptorShortName());
            }
            
            choice = inputInteger("", 0);
            
            if (choice >= 1 && choice <= allEncryptors.length) {
                menuEncryptor("" + choice, allEncryptors[choice-1]);
            }
            
        }
        while (choice != 0);
    }
    
    
    /**
     * Only a first argument of exactly "-nojar" sets BaseEncryptor.allEncryptors to seven built-in
     * encryptors, and this happens before menuMain asks BaseEncryptor for the list.
     */
    public static void main(String[] args) {
        
        ConsoleUtil.writeBanner("EncryptorUtil", "5.0.0");

        if (args.length > 0 && args[0].equals("-nojar")) {
            // register the built-in encryptors directly instead of loading them
            BaseEncryptor.allEncryptors = new IEncryptor[] {
                new Base64Encoder(), 
                new ClearTextEncoder(), 
                new PbeEncryptor(),
                new TripleDesEncryptor(),
                
                new HostBasedPbeEncryptor(),
                new HostBasedTripleDesEncryptor(),
                new HostBasedXorEncryptor()
            };
        }
        
        EncryptorUtil theInstance = new EncryptorUtil();
        theInstance.menuMain();
        
        System.out.println("\n\n~~ have a nice day ~~ \n\n");
    }
}
