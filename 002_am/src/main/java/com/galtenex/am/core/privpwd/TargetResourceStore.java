/*
 * A persistent base object whose only added behaviour is reporting TargetResourceStore as its
 * object class.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.infra.BaseObject;

public class TargetResourceStore extends BaseObject {

		private static final long serialVersionUID = 1L;

		/* (non-Javadoc)
		 * @see com.galtenex.am.infra.BaseObject#getObjectClass()
		 */
		@Override
		public EnumConstant.ObjectClass getObjectClass() {
			return EnumConstant.ObjectClass.TargetResourceStore; 
		}

}
