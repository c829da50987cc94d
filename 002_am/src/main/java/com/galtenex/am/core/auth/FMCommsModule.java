/*
 * Runs functions on an HSM through a host communication API configured from the module object's
 * slot labels, user pin and key label. initialize must run first. It stores the context and
 * module, then opens the main API with the pin and trimmed slot labels. Only if that succeeds does
 * it try to load an optional simulation API by reflection, bound to the first slot. executeFM puts
 * the slot id and pin in front of the caller's parameters and sends the list to one of the two
 * APIs.
 */
package com.galtenex.am.core.auth;

import com.galtenex.am.core.IAttributeDefinition;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.impl.AttributeDefinition;
import com.galtenex.am.dto.bean.AttributeTO;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.JcprovUtil;
import com.galtenex.am.util.hsm.FMProtocol;
import com.galtenex.am.util.hsm.HostCommException;
import com.galtenex.am.util.hsm.HostCommJcprov;
import com.galtenex.am.util.hsm.IFMConsts;
import com.galtenex.am.util.hsm.IHostCommApi;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Host communication module that delegates to 
 * HSM specific FM implementation.
 */
public class FMCommsModule implements IFMConsts {
	public static final AttributeDefinition DEF_HSM_SlotLabel = new AttributeDefinition(
			"HSMSlotLabel", AttributeTO.DataType.MULTISTRING, AttributeTO.EncryptionFlag.NO, true, "Lbl_HSMSlotLabel");
	public static final AttributeDefinition DEF_HSM_UserPin = new AttributeDefinition(
			"HSMUserPin", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.YES, true, "Lbl_HSMUserPin");
	public static final AttributeDefinition DEF_HSM_KeyLabel = new AttributeDefinition(
			"HSMKeyLabel", AttributeTO.DataType.STRING, AttributeTO.EncryptionFlag.NO, true, "Lbl_HSMKeyLabel");
	
	/**
	 * Groups the three definitions above so other code can handle the module's attribute set as a
	 * whole.
	 */
	public static final IAttributeDefinition[] ATTRIBUTE_DEFINITIONS = new IAttributeDefinition[] {
		DEF_HSM_SlotLabel,
		DEF_HSM_UserPin,
		DEF_HSM_KeyLabel,
	};
	
	private static Logger logger = Logger.getLogger(FMCommsModule.class);
	
	private IBaseObject module;
	private IHostCommApi hca;
	private IHostCommApi hcaSim;
	private IServerContext ctx;
	
	public void initialize(IServerContext ctx, IBaseObject baseObj) {
		this.ctx = ctx;
		this.module = baseObj;
		this.hca = new HostCommJcprov();
		try {
			String[] slotLabels = getHSMSlotLabels();
			logger.info("Login module on this server," + ctx.getServerId() + ", is configured to access these slots: " + Arrays.toString(slotLabels));
			// A HostCommException here also skips simInit, since simInit sits after init in the
			// same try.
			hca.init(ctx, HostCommJcprov.createModuleObject(getHSMUserPin(), slotLabels));
			
			this.simInit();
		}
		catch (HostCommException e) {
			logger.error("Failed to initialize HSM comm", e);
		}
	}
	
	private void simInit() {
		// The property is only logged; the class load below is attempted whatever its value.
		if("false".equals(System.getProperty("FMClientSafenetCryptoki.load"))) {
			logger.info("FMClientSafenetCryptoki.load is false");
		}
		try {
			
			@SuppressWarnings("rawtypes")
			Class simClass = Class.forName("com.galtenex.am.util.hsm.FMTools.FMClientSafenetCryptokiHostComm");
			// When the class is absent, hcaSim stays unset and only a debug line is written.
			this.hcaSim = (IHostCommApi)simClass.newInstance();
			
			int slotId = getHSMSlotId(); 
			hcaSim.init(ctx, new String[]
			      {"-slot", ""+slotId, "-pin", getHSMUserPin()} ); 
			logger.info("SimCommApi: slot=" + slotId); 
			
		} 
		catch (ClassNotFoundException e) {
			logger.debug("Simulation mode not available");
		} catch (InstantiationException e) {
			e.printStackTrace();
		}  catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		catch (HostCommException e) {
			logger.warn("Failed to init SimCommApi",e);
		}
	}


	public String[] getHSMSlotLabels() {
		String[] slotLabels = module.getAttributeStringMultiValuesWithDefault(DEF_HSM_SlotLabel.getName());
		// Each label is trimmed, so a value entered with surrounding spaces still matches its
		// token label.
		String[] slotLabelsTrimmed = new String[slotLabels.length];
		for(int i= 0; i < slotLabels.length;i++)
		{
			slotLabelsTrimmed[i] = slotLabels[i].trim();
		}
		return slotLabelsTrimmed;
	}
	public String getHSMUserPin() {
		return module.getAttributeStringValueWithDefault(DEF_HSM_UserPin.getName());
	}
	public String getHSMKeyLabel() {
		return module.getAttributeStringValueWithDefault(DEF_HSM_KeyLabel.getName());
	}
	
	/**
	 * For single-slot calls, need to pick the first slot from the 
	 * configured slot label list
	 */
	public int getHSMSlotId() {
		// The labels are read afresh on each call. An empty label list throws
		// ArrayIndexOutOfBoundsException here.
		String tokenLabel = getHSMSlotLabels()[0];
		return JcprovUtil.getTokenInfoFromInitState(tokenLabel).slotId;
	}
	
	/**
	 * Exec FM. A parameter with id 43962 and data "Simulation" routes the
	 * call to the simulation api instead of being passed on.
	 * @param functionId
	 * @param params
	 * @param maxResponseBufferLen
	 * @throws HostCommException
	 */
	public FMProtocol.FMRespMsg executeFM(int functionId, FMProtocol.FMParam[] params, int maxResponseBufferLen) throws HostCommException {
		// The slot id and pin always lead the list. The slot id is narrowed to one byte, so only
		// its low eight bits are sent. The pin is encoded with the platform default charset.
		ArrayList<FMProtocol.FMParam> fmparms = new ArrayList<FMProtocol.FMParam>();
		// slot id
		fmparms.add(new FMProtocol.FMParam(e2eefm_PARAM_SlotId, new byte[] { (byte)getHSMSlotId() }));
		// user pin
		fmparms.add(new FMProtocol.FMParam(e2eefm_PARAM_UserPin, getHSMUserPin().getBytes()));

		boolean sim = false;
		// Caller parameters keep their order after the two leading ones, and the marker parameter
		// itself is dropped. For example, [A, marker, B] sends [slotId, pin, A, B] through hcaSim,
		// while [A, B] sends [slotId, pin, A, B] through hca.
		for (FMProtocol.FMParam p : params) {
			if (p.id == 43962 && "Simulation".equals(new String(p.data))) {
				sim = true;
			} else {
				fmparms.add(p);
			}
		}
		FMProtocol.FMRespMsg res;
		IHostCommApi api;
		if (sim) {
			api = hcaSim;  
		} else {
			api = hca; 
		}
		// The response buffer limit is passed through unchanged.
		res = api.exec(functionId, fmparms.toArray(new FMProtocol.FMParam[] {}), maxResponseBufferLen);
		return res;
	}

}
