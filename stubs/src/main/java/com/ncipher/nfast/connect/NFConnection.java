// Stand-in for nCipher nFast Java API (com.ncipher.nfast.connect.NFConnection): a connection to the nCipher
// hardserver. There is no hardserver: all connections of the process share one held in memory, with a
// single usable module (ID 1). LoadBlob keeps the blob's bytes as a key object and answers its handle (no
// security-world key is there to unwrap or check the blob). No SEE machine runs in the stand-in, so no SEE
// world is ever published: GetTicket for a named SEE world and SEEJob answer UnknownID.
package com.ncipher.nfast.connect;

import java.util.HashMap;
import java.util.Map;

import com.ncipher.nfast.NFException;
import com.ncipher.nfast.marshall.M_Cmd;
import com.ncipher.nfast.marshall.M_Cmd_Args_GetTicket;
import com.ncipher.nfast.marshall.M_Cmd_Args_LoadBlob;
import com.ncipher.nfast.marshall.M_Cmd_Args_SEEJob;
import com.ncipher.nfast.marshall.M_Cmd_Reply_LoadBlob;
import com.ncipher.nfast.marshall.M_Command;
import com.ncipher.nfast.marshall.M_KeyID;
import com.ncipher.nfast.marshall.M_Reply;
import com.ncipher.nfast.marshall.M_Status;

public class NFConnection {
    private static final int MODULE_ID = 1;
    private static final int DEST_NAMED_SEE_WORLD = 4;

    private static final Object lock = new Object();
    /** Loaded objects by handle; they stay for the process. */
    private static final Map<Long, byte[]> objects = new HashMap<Long, byte[]>();
    private static long nextId = 1;

    private volatile boolean open = true;

    public NFConnection() throws NFException {
    }

    /** Commands run to completion inside transact, so none is ever outstanding when this is called. */
    public void close(boolean force) throws HaveOutstandingRequests {
        open = false;
    }

    /** Stand-in plumbing behind EasyConnection: runs one command on the in-memory hardserver. */
    public M_Reply transact(M_Command cmd) throws NFException {
        checkOpen();
        M_Reply reply = new M_Reply();
        reply.cmd = cmd.cmd;
        synchronized (lock) {
            switch (cmd.cmd) {
            case M_Cmd.LoadBlob:
                loadBlob(cmd.args, reply);
                break;
            case M_Cmd.GetTicket:
                getTicket(cmd.args, reply);
                break;
            case M_Cmd.SEEJob:
                seeJob(cmd.args, reply);
                break;
            default:
                reply.status = M_Status.UnknownCommand;
            }
        }
        return reply;
    }

    /** Stand-in plumbing behind SecurityWorld and PublishedSEEWorld: the IDs of the hardserver's modules. */
    public int[] moduleIDs() throws NFException {
        checkOpen();
        return new int[] {MODULE_ID};
    }

    private void checkOpen() throws NFException {
        if (!open) {
            throw new NFException("Connection to the hardserver is closed");
        }
    }

    private static void loadBlob(Object args, M_Reply reply) {
        if (!(args instanceof M_Cmd_Args_LoadBlob)) {
            reply.status = M_Status.InvalidParameter;
            return;
        }
        M_Cmd_Args_LoadBlob a = (M_Cmd_Args_LoadBlob) args;
        if (a.module != MODULE_ID) {
            reply.status = M_Status.UnknownModule;
            return;
        }
        if (a.blob == null || a.blob.value == null || a.blob.value.length == 0) {
            reply.status = M_Status.InvalidParameter;
            return;
        }
        if (a.idkb != null && !objects.containsKey(a.idkb.value)) {
            reply.status = M_Status.UnknownID;
            return;
        }
        long id = nextId++;
        objects.put(id, a.blob.value.clone());
        M_Cmd_Reply_LoadBlob r = new M_Cmd_Reply_LoadBlob();
        r.idka = new M_KeyID(id);
        reply.status = M_Status.OK;
        reply.reply = r;
    }

    private static void getTicket(Object args, M_Reply reply) {
        if (!(args instanceof M_Cmd_Args_GetTicket)) {
            reply.status = M_Status.InvalidParameter;
            return;
        }
        M_Cmd_Args_GetTicket a = (M_Cmd_Args_GetTicket) args;
        if (a.obj == null || !objects.containsKey(a.obj.value)) {
            reply.status = M_Status.UnknownID;
            return;
        }
        if (a.dest != DEST_NAMED_SEE_WORLD || a.destspec == null) {
            reply.status = M_Status.InvalidParameter;
            return;
        }
        // no SEE machine runs in the stand-in, so the named world is not published
        reply.status = M_Status.UnknownID;
    }

    private static void seeJob(Object args, M_Reply reply) {
        if (!(args instanceof M_Cmd_Args_SEEJob)) {
            reply.status = M_Status.InvalidParameter;
            return;
        }
        // no SEE machine runs in the stand-in, so no world is there to run the job
        reply.status = M_Status.UnknownID;
    }
}
