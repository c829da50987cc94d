// Stand-in for Eracom JCPROV (eracom_tech.jcprov.CK_SESSION_INFO): the PKCS#11 CK_SESSION_INFO filled by
// C_GetSessionInfo.
package eracom_tech.jcprov;

import eracom_tech.jcprov.constants.CK_STATE;

public class CK_SESSION_INFO {
    public long slotID;
    public CK_STATE state;
    public long flags;
    public long deviceError;

    public CK_SESSION_INFO() {
    }
}
