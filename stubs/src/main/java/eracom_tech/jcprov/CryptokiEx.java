// Stand-in for Eracom JCPROV (eracom_tech.jcprov.CryptokiEx): the informational and search calls, answered
// by the same in-memory tokens as Cryptoki (see there) and returning the PKCS#11 result code.
// The calls are Cryptoki's own, inherited from it.
package eracom_tech.jcprov;

public class CryptokiEx extends Cryptoki {
}
