// Stand-in for nCipher Key Management Java API (com.ncipher.km.nfkm.ConsoleCallBack): the callback that
// asks on the console for card passphrases; the stand-in's security world never asks.
package com.ncipher.km.nfkm;

public class ConsoleCallBack {
    public ConsoleCallBack() {
    }
}
