// Stand-in for nCipher Key Management Java API (com.ncipher.km.nfkm.Module): a module (HSM) of the
// security world.
package com.ncipher.km.nfkm;

public class Module {
    private final int id;
    private final boolean usable;

    Module(int id, boolean usable) {
        this.id = id;
        this.usable = usable;
    }

    public int getID() {
        return id;
    }

    /** Whether the module is in the current security world and operational. */
    public boolean isUsable() {
        return usable;
    }
}
