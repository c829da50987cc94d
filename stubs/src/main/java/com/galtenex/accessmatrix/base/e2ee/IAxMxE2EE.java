// Stand-in for the older AccessMatrix product (com.galtenex.accessmatrix.base.e2ee): the native
// end-to-end encryption module, encrypting and decrypting under keys it holds and addresses by
// index. Each call returns a status that AxMxE2EEResult.newInstanceFromAxMxE2EENativeReturnValue
// reads ("0" for success, otherwise "code:message") and puts its output into output[0].
package com.galtenex.accessmatrix.base.e2ee;

public interface IAxMxE2EE {

	String encrypt(byte[] input, Object[] output, String keyIndex, String otherParams);

	String decrypt(byte[] input, Object[] output, String keyIndex, String otherParams);
}
