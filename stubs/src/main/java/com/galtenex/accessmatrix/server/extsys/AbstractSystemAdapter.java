// Stand-in for the older AccessMatrix product (com.galtenex.accessmatrix.server.extsys): the base of
// adapters to external systems; an adapter declares what it can do by the IAdapterFeature
// interfaces it implements.
package com.galtenex.accessmatrix.server.extsys;

public abstract class AbstractSystemAdapter {
}
