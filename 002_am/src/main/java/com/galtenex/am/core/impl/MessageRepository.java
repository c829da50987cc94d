package com.galtenex.am.core.impl;

import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.IDeliveryChannel;
import com.galtenex.am.core.IEditableDeliveryChannel;
import com.galtenex.am.core.ISaveable;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUpdateService;
import com.galtenex.am.core.Result;
import com.galtenex.am.core.auth.Session;
import com.galtenex.am.core.event.IAddressTranslator;
import com.galtenex.am.core.event.IEditableMessageTemplate;
import com.galtenex.am.core.event.IMessageTemplate;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.core.workflow.IWorkflowRequest;
import com.galtenex.am.dto.bean.EnumConstant;
import com.galtenex.am.dto.criteria.Criterion;
import com.galtenex.am.server.IServerContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MessageRepository {

	private final IServerContext serverContext;
	private final IUpdateService us;
	private final GenericRepository gr;

	public MessageRepository(IServerContext serverContext) {
		this.serverContext = serverContext;
		this.us = this.serverContext.getUpdateService();
		this.gr = new GenericRepository();
	}

	/**
	 * Returns baseParams itself when value is null, which may be null; otherwise adds the entry to
	 * a copy so the caller's map is never changed.
	 */
	private <V> Map<String, V> createParams(Map<String, V> baseParams, String key, V value) {
		if (value == null)
			return baseParams;
		baseParams = (baseParams == null ? new HashMap<String, V>()
				: new HashMap<String, V>(baseParams));
		baseParams.put(key, value);
		return baseParams;
	}

	/**
	 * The handler class goes under "_HandlerClass"; a null handler sends null params to create.
	 */
	public IEditableMessageTemplate createTemplate(Session session, String handler) {
		Map<String, String> params = createParams(null, "_HandlerClass", handler);
		return (IEditableMessageTemplate) us.create(session, EnumConstant.ObjectClass.MessageTemplate, params);
	}


	/**
	 * All templates go to one save call, so they share a single workflow request; each must also
	 * implement ISaveable or the cast throws ClassCastException.
	 */
	public IWorkflowRequest addTemplate(ISession session, IMessageTemplate... templates) {
		Collection<ISaveable> saveables = new ArrayList<ISaveable>(templates.length);
		for (IMessageTemplate template : templates)
			saveables.add((ISaveable) template);
		Result result = gr.save(session, saveables);
		return result.getWorkflowRequest();
	}

	/**
	 * Saves an {@link IEditableMessageTemplate}. Note that the template to be saved should
	 * previously have been obtained via one of the
	 * {@link #findCompleteTemplateByUUID(Session, String)} or
	 * {@link #findCompleteTemplateById(Session, String)} methods.
	 *
	 * @param session
	 *            current session
	 * @param template
	 *            template to be saved
	 * @return the resulting workflow request or <code>null</code>
	 */
	public IWorkflowRequest saveEditableTemplate(Session session, IEditableMessageTemplate template) {
		Result result = gr.save(session, template);
		return result.getWorkflowRequest();
	}

	public IWorkflowRequest deleteTemplate(ISession session, IMessageTemplate template) {
		Result result = gr.delete(session, template);
		return result.getWorkflowRequest();
	}

	/**
	 * Finds a message template by its UUID
	 *
	 * @param session
	 *            current session
	 * @param uuid
	 *            template UUID
	 * @return the requested template or <code>null</code>
	 */
	public IMessageTemplate findTemplateByUUID(Session session, String uuid) {
		return (IMessageTemplate) gr.findObjectByUUID(session, uuid, false, null);
	}

	/**
	 * Finds and completely loads a message template by its UUID. The returned template will contain
	 * all properties. It can be modified and then saved via
	 * {@link #saveEditableTemplate(Session, IEditableMessageTemplate)}.
	 *
	 * @param session
	 *            current session
	 * @param uuid
	 *            template UUID
	 * @return the requested template or <code>null</code>
	 */
	public IMessageTemplate findCompleteTemplateByUUID(Session session, String uuid) {
		return (IMessageTemplate) gr.findObjectByUUID(session, uuid, true, null);
	}

	/**
	 * Finds a message template by its id
	 *
	 * @param session
	 *            current session
	 * @param id
	 *            template id
	 * @return the requested template or <code>null</code>
	 */
	public IMessageTemplate findTemplateById(Session session, String id) {
		// The two find-by-id methods differ only in the completeness flag passed; only the
		// complete variant returns a template fit for saveEditableTemplate, as its Javadoc says.
		return (IMessageTemplate) gr.findObjectByIdClass(session, null, id,
				EnumConstant.ObjectClass.MessageTemplate, false, null);
	}

	/**
	 * Finds and completely loads a message template by its id. The returned template will contain
	 * all properties. It can be modified and then saved via
	 * {@link #saveEditableTemplate(Session, IEditableMessageTemplate)}.
	 *
	 * @param session
	 *            current session
	 * @param id
	 *            template id
	 * @return the requested template or <code>null</code>
	 */
	public IMessageTemplate findCompleteTemplateById(Session session, String id) {
		return (IMessageTemplate) gr.findObjectByIdClass(session, null, id,
				EnumConstant.ObjectClass.MessageTemplate, true, null);
	}

	/**
	 * Results are narrowed to IMessageTemplate through TypeUtil with the flag set to true.
	 */
	public Collection<IMessageTemplate> findTemplateByCriteria(Session session, Criterion criteria) {
		Collection<? extends IBaseObject> result = gr.findObjectsByCriteria(session, null, criteria,
				EnumConstant.ObjectClass.MessageTemplate, false, true, null);
		return TypeUtil.castBaseObjects(result, IMessageTemplate.class, true);
	}

	/**
	 * Follows the same "_HandlerClass" convention as createTemplate.
	 */
	public IEditableDeliveryChannel createDeliveryChannel(ISession session, String handler) {
		Map<String, String> params = createParams(null, "_HandlerClass", handler);
		return (IEditableDeliveryChannel) us.create(session, EnumConstant.ObjectClass.DeliveryChannel, params);
	}

	/**
	 * Adds delivery channels to the current system.
	 *
	 * @param session
	 *            current session
	 * @param channels
	 *            delivery channels to add
	 * @return the resulting workflow request or <code>null</code>
	 */
	public IWorkflowRequest addDeliveryChannels(ISession session, IDeliveryChannel... channels) {
		// Every channel must also implement ISaveable or the cast throws ClassCastException; all
		// channels share one save call and one workflow request.
		Collection<ISaveable> saveables = new ArrayList<ISaveable>(channels.length);
		for (IDeliveryChannel channel : channels)
			saveables.add((ISaveable) channel);
		Result result = gr.save(session, saveables);
		return result.getWorkflowRequest();
	}

	/**
	 * Deletes a delivery channel.
	 *
	 * @param session
	 *            current session
	 * @param channel
	 *            delivery channel to delete
	 * @return the resulting workflow request or <code>null</code>
	 */
	public IWorkflowRequest deleteDeliveryChannel(ISession session, IDeliveryChannel channel) {
		Result result = gr.delete(session, channel);
		return result.getWorkflowRequest();
	}

	/**
	 * Saves an {@link IEditableDeliveryChannel}. Note that the channel to be
	 * saved should previously have been obtained via one of the
	 * {@link #findCompleteDeliveryChannelByUUID(ISession, String)} or
	 * {@link #findCompleteDeliveryChannelById(ISession, String)} methods.
	 *
	 * @param session
	 *            current session
	 * @param channel
	 *            channel to be saved
	 * @return the resulting workflow request or <code>null</code>
	 */
	public IWorkflowRequest saveEditableDeliveryChannel(ISession session,
			IEditableDeliveryChannel channel) {
		Result result = gr.save(session, channel);
		return result.getWorkflowRequest();
	}

	/**
	 * Finds a delivery channel by its UUID
	 *
	 * @param session
	 *            current session
	 * @param uuid
	 *            channel UUID
	 * @return the requested channel or <code>null</code>
	 */
	public IDeliveryChannel findDeliveryChannelByUUID(ISession session, String uuid) {
		return (IDeliveryChannel) gr.findObjectByUUID(session, uuid, false, null);
	}

	/**
	 * Finds and completely loads a delivery channel by its UUID. The returned channel will contain
	 * all properties. It can be modified and then saved via
	 * {@link #saveEditableDeliveryChannel(ISession, IEditableDeliveryChannel)}.
	 *
	 * @param session
	 *            current session
	 * @param uuid
	 *            channel UUID
	 * @return the requested channel or <code>null</code>
	 */
	public IDeliveryChannel findCompleteDeliveryChannelByUUID(ISession session, String uuid) {
		return (IDeliveryChannel) gr.findObjectByUUID(session, uuid, true, null);
	}

	/**
	 * Finds a delivery channel by its id
	 *
	 * @param session
	 *            current session
	 * @param id
	 *            channel id
	 * @return the requested channel or <code>null</code>
	 */
	public IDeliveryChannel findDeliveryChannelById(ISession session, String id) {
		return (IDeliveryChannel) gr.findObjectByIdClass(session, null, id,
				EnumConstant.ObjectClass.DeliveryChannel, false, null);
	}

	/**
	 * Finds and completely loads a delivery channel by its id. The returned channel will contain
	 * all properties. It can be modified and then saved via
	 * {@link #saveEditableDeliveryChannel(ISession, IEditableDeliveryChannel)}.
	 *
	 * @param session
	 *            current session
	 * @param id
	 *            channel id
	 * @return the requested channel or <code>null</code>
	 */
	public IDeliveryChannel findCompleteDeliveryChannelById(ISession session, String id) {
		return (IDeliveryChannel) gr.findObjectByIdClass(session, null, id,
				EnumConstant.ObjectClass.DeliveryChannel, true, null);
	}

	/**
	 * Results are narrowed to IDeliveryChannel in the same way as templates.
	 */
	public Collection<IDeliveryChannel> findDeliveryChannelsByCriteria(ISession session,
			Criterion criteria) {
		Collection<? extends IBaseObject> channelList = gr.findObjectsByCriteria(session, null,
				criteria, EnumConstant.ObjectClass.DeliveryChannel, false, true, null);
		return TypeUtil.castBaseObjects(channelList, IDeliveryChannel.class, true);
	}

	/**
	 * Lists the short names of the registered address translators.
	 *
	 * @return the registered address translator short names
	 */
	public Set<String> listAddressTranslators() {
		return serverContext.getRegisteredClassShortNames(IAddressTranslator.class);
	}

}
