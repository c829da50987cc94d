/*
 * Builds request-attribute-history relation records that capture the client-specific checkout
 * settings of a credential request. The public entry point reads the request's SSO protocol,
 * matches it case-insensitively against SsoProtocol constant names, and delegates to one private
 * builder per protocol. Each builder reads its fields from the request's checkout attribute (or,
 * for VNC, from the request's protocol port) and skips null or empty values. It wraps each kept
 * value through the shared genUCMRelationTO helper, which stamps the request UUID, the first
 * credential's UUID and the session user as creator, so the request must carry at least one
 * credential.
 */
package com.galtenex.am.core.privpwd;

import com.galtenex.am.core.ISession;
import com.galtenex.am.dto.bean.IUCMConstant;
import com.galtenex.am.dto.bean.UCMCheckoutAttributeTO;
import com.galtenex.am.dto.bean.UCMRelationTO;
import com.galtenex.am.dto.bean.UCMRequestTO;

import java.util.ArrayList;
import java.util.List;

public class UCMRequestAttributeHistory {
	
	/**
	 * The session supplies the creator UUID stamped on every record. The request supplies the
	 * protocol, the attribute values and the request and credential UUIDs.
	 */
	private ISession session;
	private UCMRequestTO request;
		
	public UCMRequestAttributeHistory(ISession session, UCMRequestTO request) {
		this.session = session;
		this.request = request;
	}
	
	/**
	 * Fills the asRequestAttributeHistory view of a fresh relation. The relation code groups
	 * records by client type, and the sequence orders them within that group, so each builder
	 * numbers its values in a fixed order starting at 1.
	 */
	private UCMRelationTO genUCMRelationTO(int RelationCode, long sequence, String attributeName, String AttributeValue){
		
		UCMRelationTO relationTO;
		
		relationTO = new UCMRelationTO();		
		
		relationTO.asRequestAttributeHistory.setRelationCode(RelationCode);
		relationTO.asRequestAttributeHistory.setRequestUUID(request.getUUID());
		// Only the first credential is recorded, and an empty credential list throws
		// IndexOutOfBoundsException here.
		relationTO.asRequestAttributeHistory.setCredentialUUID(request.getCredentials().get(0).getUUID());
		relationTO.asRequestAttributeHistory.setSequence(sequence);
		relationTO.asRequestAttributeHistory.setCreatorUUID(session.getUserUUID());
		relationTO.asRequestAttributeHistory.setAttributeName(attributeName);
		relationTO.asRequestAttributeHistory.setAttributeValue(AttributeValue);
		
		return relationTO;
	}
	
	/**
	 * Emits up to three records with fixed sequences: 1 for the executable path, 2 for the
	 * configuration path and 3 for the database name. Sequences are not renumbered when a value is
	 * skipped, so if only the database name is set, the single record still has sequence 3.
	 */
	private List<UCMRelationTO> genUCMRelationTOForRequestWithToadOracleAttribute(){
		
		List<UCMRelationTO> lst = new ArrayList<UCMRelationTO>();
		
		UCMCheckoutAttributeTO attribute = request.getCheckoutAttribute();
		
		String clientExePath = attribute.TOAD.getClientExePath();
		// Null and empty strings both count as unset and produce no record; the same test guards
		// every value in this class.
		if(clientExePath != null && !clientExePath.isEmpty()){
			
			lst.add(
					genUCMRelationTO(
							UCMRelationTO.REL_REQ_WITH_TOAD_ORACLE,
							1,
							"checkout.clientExePath",
							clientExePath) );
		}
		
		String clientConfPath = attribute.TOAD.getClientConfPath();
		if(clientConfPath != null && !clientConfPath.isEmpty()){
			
			lst.add(
					genUCMRelationTO(
							UCMRelationTO.REL_REQ_WITH_TOAD_ORACLE,
							2,
							"checkout.clientConfPath",
							clientConfPath) );
		}
		
		String clientDbName = attribute.TOAD.getClientDbName();
		if(clientDbName != null && !clientDbName.isEmpty()){
			
			lst.add(
					genUCMRelationTO(
							UCMRelationTO.REL_REQ_WITH_TOAD_ORACLE,
							3,
							"checkout.clientDbName",
							clientDbName) );
		}
				
		return lst;
	}
		
	/**
	 * Reads the database name from the OracleClient section, which the SQLPLUS builder also reads;
	 * only the relation code distinguishes the two records.
	 */
	private List<UCMRelationTO> genUCMRelationTOForRequestWithPlSqlDevAttribute(){
		
		List<UCMRelationTO> lst = new ArrayList<UCMRelationTO>();
		
		UCMCheckoutAttributeTO attribute = request.getCheckoutAttribute();
		
		String clientDbName = attribute.OracleClient.getClientDbName();
		if(clientDbName != null && !clientDbName.isEmpty()){
			
			lst.add(
					genUCMRelationTO(
							UCMRelationTO.REL_REQ_WITH_PLSQLDEV,
							1,
							"checkout.clientDbName",
							clientDbName) );
		}
				
		return lst;
	}
	
	
	private List<UCMRelationTO> genUCMRelationTOForRequestWithVNCAttribute(){
		
		List<UCMRelationTO> lst = new ArrayList<UCMRelationTO>();
		
		String ssoProtocolPort = request.getCheckOutSsoProtocolPort();
		// A port of "0" also counts as unset, alongside null and empty, so a port of "5900" yields
		// one record while "0" yields an empty list.
		if(ssoProtocolPort != null && !ssoProtocolPort.isEmpty() && !ssoProtocolPort.equals("0")){
			
			lst.add(
					genUCMRelationTO(
							UCMRelationTO.REL_REQ_WITH_VNC,
							1,
							"checkout.ssoProtocolPort",
							ssoProtocolPort) );
		}
				
		return lst;
	}
	
	private List<UCMRelationTO> genUCMRelationTOForRequestWithSqlServerManagementStudioAttribute(){
		
		List<UCMRelationTO> lst = new ArrayList<UCMRelationTO>();
		
		UCMCheckoutAttributeTO attribute = request.getCheckoutAttribute();
		
		String clientAuthType = attribute.SqlServerMS.getClientAuthType();
		if(clientAuthType != null && !clientAuthType.isEmpty()){
			
			lst.add(
					genUCMRelationTO(
							UCMRelationTO.REL_REQ_WITH_SQLSERVER_MANAGEMENT_STUDIO,
							1,
							"checkout.clientAuthType",
							clientAuthType) );
		}
				
		return lst;
	}
	
	private List<UCMRelationTO> genUCMRelationTOForRequestWithDataStudioAttribute(){
		
		List<UCMRelationTO> lst = new ArrayList<UCMRelationTO>();
		
		UCMCheckoutAttributeTO attribute = request.getCheckoutAttribute();
		
		String clientDbName = attribute.DataStudio.getClientDbName();
		if(clientDbName != null && !clientDbName.isEmpty()){
			
			lst.add(
					genUCMRelationTO(
							UCMRelationTO.REL_REQ_WITH_DATASTUDIO,
							1,
							"checkout.clientDbName",
							clientDbName) );
		}
				
		return lst;
	}
	
	/**
	 * Uses the same source field as the PLSQLDEV builder, but tags the record with
	 * REL_REQ_WITH_SQLPLUS.
	 */
	private List<UCMRelationTO> genUCMRelationTOForRequestWithSqlPlusAttribute(){
		
		List<UCMRelationTO> lst = new ArrayList<UCMRelationTO>();
		
		UCMCheckoutAttributeTO attribute = request.getCheckoutAttribute();
		
		String clientDbName = attribute.OracleClient.getClientDbName();
		if(clientDbName != null && !clientDbName.isEmpty()){
			
			lst.add(
					genUCMRelationTO(
							UCMRelationTO.REL_REQ_WITH_SQLPLUS,
							1,
							"checkout.clientDbName",
							clientDbName) );
		}
				
		return lst;
	}
	
	private List<UCMRelationTO> genUCMRelationTOForRequestWithMSTSCAttribute(){
		
		List<UCMRelationTO> lst = new ArrayList<UCMRelationTO>();
		
		UCMCheckoutAttributeTO attribute = request.getCheckoutAttribute();
		
		// The MSTSC flags arrive as strings and pass the same null-or-empty test; their attribute
		// names lack the "checkout." prefix used by the other builders.
		String isConnectToAdministerServer = attribute.MSTSC.isConnectToAdministerServer();
		if(isConnectToAdministerServer != null && !isConnectToAdministerServer.isEmpty()){
			
			lst.add(
					genUCMRelationTO(
							UCMRelationTO.REL_REQ_WITH_MSTSC,
							1,
							"ConnectToAdministerServer",
							isConnectToAdministerServer) );
		}
		
		String isDirectoryMappingEnabled = attribute.MSTSC.isDirectoryMappingEnabled();
		if(isDirectoryMappingEnabled != null && !isDirectoryMappingEnabled.isEmpty()){
			
			lst.add(
					genUCMRelationTO(
							UCMRelationTO.REL_REQ_WITH_MSTSC,
							2,
							"EnableDirectoryMapping",
							isDirectoryMappingEnabled) );
		}
						
		return lst;
	}
		
	/**
	 * Returns an empty list when the protocol matches but none of its values are set, and returns
	 * null when the protocol matches no branch, so callers must handle both. A null protocol
	 * string throws NullPointerException at the first comparison.
	 */
	public List<UCMRelationTO> genUCMRelationTOForRequestAttributeHistory(){
		
		String clientType = request.getCheckOutSsoProtocol();
		
		// Matching compares against enum constant names while ignoring case, so "toad" and "TOAD"
		// select the same builder.
		if(clientType.equalsIgnoreCase(IUCMConstant.SsoProtocol.TOAD.name())){
			return genUCMRelationTOForRequestWithToadOracleAttribute();
		}else if(clientType.equalsIgnoreCase(IUCMConstant.SsoProtocol.PLSQLDEV.name())){
			return genUCMRelationTOForRequestWithPlSqlDevAttribute();
		}else if(clientType.equalsIgnoreCase(IUCMConstant.SsoProtocol.VNC.name())){
			return genUCMRelationTOForRequestWithVNCAttribute();
		}else if(clientType.equalsIgnoreCase(IUCMConstant.SsoProtocol.SQLSERVER_MANAGEMENT_STUDIO.name())){
			return genUCMRelationTOForRequestWithSqlServerManagementStudioAttribute();
		}else if(clientType.equalsIgnoreCase(IUCMConstant.SsoProtocol.DATASTUDIO.name())){
			return genUCMRelationTOForRequestWithDataStudioAttribute();
		}else if(clientType.equalsIgnoreCase(IUCMConstant.SsoProtocol.SQLPLUS.name())){
			return genUCMRelationTOForRequestWithSqlPlusAttribute();
		}else if(clientType.equalsIgnoreCase(IUCMConstant.SsoProtocol.MSTSC.name())) {
			return genUCMRelationTOForRequestWithMSTSCAttribute();
		}else{
			return null;
		}	
	}
}
