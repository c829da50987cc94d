// Stand-in for the older AccessMatrix product (com.galtenex.accessmatrix.base.e2ee): the entry to
// the end-to-end encryption module, loading the implementation class named by the caller (e.g.
// com.galtenex.accessmatrix.base.e2ee.AxMxE2EENative).
package com.galtenex.accessmatrix.base.e2ee;

public class AxMxE2EE {

	public static IAxMxE2EE getInstance(String implementationClass) throws Exception {
		Class<?> c = Class.forName(implementationClass);
		if (!IAxMxE2EE.class.isAssignableFrom(c)) {
			throw new ClassCastException(implementationClass + " does not implement " + IAxMxE2EE.class.getName());
		}
		return (IAxMxE2EE) c.getDeclaredConstructor().newInstance();
	}
}
