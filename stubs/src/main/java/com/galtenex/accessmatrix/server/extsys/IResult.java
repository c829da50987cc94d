// Stand-in for the older AccessMatrix product (com.galtenex.accessmatrix.server.extsys): the result
// of an operation on an external system; Success, or a result implementing IFailureResult.
package com.galtenex.accessmatrix.server.extsys;

public interface IResult {

	IResult Success = new IResult() {
		@Override
		public String toString() {
			return "Success";
		}
	};

	interface IFailureResult extends IResult {
	}
}
