/*
 * Base for commands whose parameters are named BasicType fields, read back through typed getters
 * and written through the setParameter overloads. A command is bound to a server context by
 * initialize(IServerContext), which caches the query, update and authorization services and then
 * runs the subclass hook. merge rebuilds all parameters from a CommandTO whose name equals this
 * class's short name. toTO builds such a CommandTO the other way, wrapping each value in a new
 * BasicType on both paths.
 */
package com.galtenex.am.core.impl;

import com.galtenex.am.core.FieldBasedObject;
import com.galtenex.am.core.IBaseObject;
import com.galtenex.am.core.ICommand;
import com.galtenex.am.core.IQueryService;
import com.galtenex.am.core.ISession;
import com.galtenex.am.core.IUpdateService;
import com.galtenex.am.core.accmgmt.IAuthorizationService;
import com.galtenex.am.dto.BasicType;
import com.galtenex.am.dto.ITransferObject;
import com.galtenex.am.dto.Password;
import com.galtenex.am.dto.bean.CommandTO;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.util.ClassUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The abstract implementation of all commands
 *
 */
public abstract class AbstractCommand extends FieldBasedObject implements ICommand {

  private static final long serialVersionUID = 1L;

  protected IServerContext serverContext;

  protected IQueryService qs;

  protected IUpdateService us;

  protected IAuthorizationService as;

  protected String name;

  /**
   * Guards initialize(IServerContext): once it is true, later calls keep the first context and do
   * not run the hook again.
   */
  protected boolean isInitialized = false;

  @Override
  public ICommand initialize(IServerContext sc) {
    if(!isInitialized) {

      this.serverContext = sc;
      this.qs = serverContext.getQueryService();
      this.us = serverContext.getUpdateService();
      this.as = serverContext.getAuthorizationService();

      // Runs after the three services are cached, so a subclass hook can already use qs, us and
      // as.
      initialize();

      // Set only after the hook returns; if the hook throws, the flag stays false and a later call
      // starts over with the context it is given.
      isInitialized = true;
    }
    return this;
  }

  /**
   * hooked by sub-classes
   */
  protected void initialize() {}

  //
  // implement ICommand :: getRelatedBaseObjects()
  //
  @Override
  public List<? extends IBaseObject> getRelatedBaseObjects(ISession ss) {
    // A new empty list on each call; subclasses override this to report the objects they touch.
    return new ArrayList<IBaseObject>();
  };

  //
  // implement ICommand :: getBaseObjectUUIDsToLock()
  //
  @Override
  public Collection<String> getBaseObjectUUIDsToLock () {
    // Immutable and empty, so no object is locked unless a subclass overrides this.
    return Collections.<String> emptyList();
  }

  //
  // implement ICommand :: getParameter* (covered by BasicType::get*Value)
  //

  private BasicType getParameterAsBasicType (String name) {
    // setParameter and merge store only BasicType or null, so this cast holds for fields written
    // through them.
    return (BasicType)getField(name);
  }

  @Override
  public Boolean getParameterAsBoolean(String name) {
    return BasicType.getBooleanValue(getParameterAsBasicType(name));
  }

  @Override
  public boolean getParameterAsBoolean(String name, boolean def) {
    Boolean value = BasicType.getBooleanValue(getParameterAsBasicType(name));
    // Falls back to def whenever BasicType.getBooleanValue yields null.
    return value == null? def: value;
  }

  @Override
  public Date getParameterAsDate(String name) {
    return BasicType.getDateValue(getParameterAsBasicType(name));
  }

  @Override
  public Integer getParameterAsInteger(String name) {
    return BasicType.getIntegerValue(getParameterAsBasicType(name));
  }

  @Override
  public Long getParameterAsLong(String name) {
    return BasicType.getLongValue(getParameterAsBasicType(name));
  }

  @Override
  public String[] getParameterAsMultiString(String name) {
    return BasicType.getMultiStringValue(getParameterAsBasicType(name));
  }

  @Override
  public Password getParameterAsPassword(String name) {
    return BasicType.getPasswordValue(getParameterAsBasicType(name));
  }

  @Override
  public String getParameterAsString(String name) {
    return BasicType.getStringValue(getParameterAsBasicType(name));
  }

  //
  // implement ICommand :: setParameter()
  //
  @Override
  public ICommand setParameter(String name, Boolean value) {
    return (ICommand)setFieldInternal(name, new BasicType(value));
  }

  @Override
  public ICommand setParameter(String name, Date value) {
    return (ICommand)setFieldInternal(name, new BasicType(value));
  }

  @Override
  public ICommand setParameter(String name, Number value) {
    return (ICommand)setFieldInternal(name, new BasicType(value));
  }

  @Override
  public ICommand setParameter(String name, Password value) {
    return (ICommand)setFieldInternal(name, new BasicType(value));
  }

  @Override
  public ICommand setParameter(String name, String value) {
    return (ICommand)setFieldInternal(name, new BasicType(value));
  }

  @Override
  public ICommand setParameter(String name, String[] value) {
    return (ICommand)setFieldInternal(name, new BasicType(value));
  }

  /**
   * Utility method: Converts a multi-string value into a name-value map. In the array of multi-string, even terms are names and
   * odd terms are values.
   */
  public Map<String, String> getParameterAsMap(String name) {
    String[] kv = getParameterAsMultiString(name);
    if(kv == null) {
      return null;
    }
    HashMap<String, String> m = new HashMap<String, String>();
    // Reads the array in pairs: {"a","1","b","2"} gives {a=1, b=2}. A repeated name keeps its last
    // value, and an odd-length array throws at kv[i + 1].
    for(int i = 0; i < kv.length; i += 2) {
      m.put(kv[i], kv[i + 1]);
    }
    return m;
  }

  /**
   * Utility method: Converts a name-value map into a multi-string value.
   */
  public ICommand setParameter(String name, Map<String, String> params) {
    String[] kv;
    // A null map is stored as an empty multi-string rather than as a null parameter.
    if(params == null) {
      kv = new String[0];
    }
    else {
      kv = new String[params.size() * 2];
      int i = 0;
      // Pairs are laid out in the map's key iteration order.
      for(String k: params.keySet()) {
        kv[i] = k;
        kv[i + 1] = params.get(k);
        i += 2;
      }
    }
    return setParameter(name, kv);
  }

  //
  // implement ICommand :: merge()
  //
  @Override
  public void merge(ITransferObject to, Map<String, String> refUuidMap, Map<String, Object> tagMap) {

    // refUuidMap and tagMap are not read here, so the two-argument merge passes null for both.
    if(!(to instanceof CommandTO)) {
      throw new IllegalArgumentException("TO must be an instance of " + CommandTO.class.getName());
    }
    CommandTO cto = (CommandTO)to;

    // verify if the type matches
    String name = cto.getName();
    String thisName = ClassUtil.getClassShortName(this.getClass());
    // A TO built by toTO of the same command class passes, because both sides use
    // ClassUtil.getClassShortName.
    if(!thisName.equals(name)) {
      throw new IllegalArgumentException("CommandTO's name does not match with this class; expect "
          + thisName + ", to.name=" + name);
    }

    // Clearing first drops any parameter that is absent from the TO, so afterwards the fields
    // match the TO exactly.
    clear();
    for(Map.Entry<String, BasicType> i: cto.getFieldsAsMap().entrySet()) {
      BasicType value = i.getValue();
      setFieldInternal(i.getKey(), value != null ? new BasicType(value) : null);
    }
  }

  @Override
  public void merge(ITransferObject to) {
    this.merge(to, null, null);
  }

  //
  // implement ICommand :: toTO()
  //
  @Override
  public ITransferObject toTO() {
    Map<String, BasicType> copyOfFields = new HashMap<String, BasicType>();
    for(Map.Entry<String, Object> i : getFieldsAsMap().entrySet()) {
      // Assumes every field is a BasicType or null, as setParameter and merge leave them.
      BasicType value = (BasicType)i.getValue();
      copyOfFields.put(i.getKey(), value != null ? new BasicType(value) : null);
    }
    return new CommandTO(ClassUtil.getClassShortName(this.getClass()), copyOfFields,
        getWorkflowAction(), getWorkflowType(), getWorkflowContent());
  }

}
