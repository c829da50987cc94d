/*
 * Models a password-sharing group of ESSO applications. Membership is not stored on the group; it
 * is found by querying applications whose discriminator2 equals this group's UUID, which is the
 * value ESSOApplication.setPasswordSharingGroup writes. toBaseObjectTO attaches those members'
 * transfer objects when the group is complete.
 */
package com.galtenex.am.core.esso;

import com.galtenex.am.core.IsSerializable;
import com.galtenex.am.dto.bean.BaseObjectTO;
import com.galtenex.am.dto.bean.ESSOApplicationGroupTO;
import com.galtenex.am.dto.bean.ESSOApplicationTO;
import com.galtenex.am.dto.bean.ESSOResourceTO;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.criteria.Criterion;
import com.galtenex.am.dto.criteria.Restrictions;
import com.galtenex.am.server.BaseServerContext;
import com.galtenex.am.server.J2seServerContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * ESSO应用组。 
 */

public class ESSOApplicationGroup extends ESSOResource implements IEditableESSOApplicationGroup,IsSerializable{

	private static final long serialVersionUID = 1L;
    /**
     * Holds the fully qualified name of this class, which getClassName returns.
     */
    public static final String className="com.galtenex.am.core.esso.ESSOApplicationGroup";
	
	/**
	 * Unlike ESSOApplication.edit, this goes through the object's own getUpdateService rather than
	 * the context's, while still passing the context's server session.
	 */
	@Override
	public IEditableESSOApplicationGroup edit() {
		BaseServerContext cx = J2seServerContext.getInstance();
		return
			(IEditableESSOApplicationGroup)
			getUpdateService().edit(
					cx.getServerSession(),
					this,
					null);
	}

	@Override
	public EnumConstant.ObjectClass getObjectClass() {
		return EnumConstant.ObjectClass.ESSOApplicationGroup;
	}

    public String getClassName()
    {
        return className;
    }
	
	@Override
	protected void resetChangesInner()
	{
		super.resetChangesInner();
	}

	@Override
	public ESSOApplicationGroupTO toESSOApplicationGroupTO(){
		return (ESSOApplicationGroupTO)toBaseObjectTO();
	}
	
	/**
	 * An incomplete group gets an empty member list in its transfer object, not null.
	 */
	@Override
	public BaseObjectTO toBaseObjectTO(){
		ESSOResourceTO bto = (ESSOResourceTO)super.toBaseObjectTO();

		List<ESSOApplicationTO> pwdshrapptos = new ArrayList<ESSOApplicationTO>();
		if(isComplete()) {
			Collection<IESSOApplication> apps = getPasswordSharingApplications();
			for(IESSOApplication i : apps) {
				pwdshrapptos.add(i.toESSOApplicationTO());
			}
		}
		
		return new ESSOApplicationGroupTO(
				bto
				).setPasswordSharingApplications(
						pwdshrapptos
						);
	}	
	
	/**
	 * Runs a fresh query with the server session on every call. The results are copied into a new
	 * list and wrapped read-only, so callers cannot add or remove members through it. With no
	 * referring applications the collection is empty.
	 */
	@Override
	public Collection<IESSOApplication> getPasswordSharingApplications() {
		Criterion cr = Restrictions.eq("discriminator2",getUUID());
		Collection<IESSOApplication> apps =
			ESSORepository.getInstance()
			.findESSOApplicationsByCriteria(
					J2seServerContext.getInstance().getServerSession(),
					cr);
		
        List<IESSOApplication> dirtyApps = new ArrayList<IESSOApplication>(); 
		for(IESSOApplication bo : apps) {
			dirtyApps.add(bo);
		}
        return Collections.unmodifiableCollection(dirtyApps);
	}	

}
