package com.galtenex.am.dto.bean;

import java.util.Map;

/** 写审计指令 (com.galtenex.am.xmlrpc.clientcore.WriteAuditInstruction) */
public class WriteAuditInstruction extends AbstractInstruction {
  /**
   * Wraps an existing client instruction. The public constructor below delegates here.
   */
  public WriteAuditInstruction(com.galtenex.am.xmlrpc.clientcore.WriteAuditInstruction to) {
    setFrom(to);
  }

  /**
   * Returns the client instruction and caches it in $to. All chained setters write into this one
   * object.
   */
  public com.galtenex.am.xmlrpc.clientcore.WriteAuditInstruction convertWriteAuditInstruction() {
    if ($to instanceof com.galtenex.am.xmlrpc.clientcore.WriteAuditInstruction) {
      return (com.galtenex.am.xmlrpc.clientcore.WriteAuditInstruction) $to;
    }
    // Take the map before $to is replaced.
    Map m = this.toMap();
    // The client class has no no-argument constructor, so nulls are passed for the three
    // constructor arguments. The bean's values are then applied from the map by setFrom.
    $to = new com.galtenex.am.xmlrpc.clientcore.WriteAuditInstruction(null, null, null);
    $to.setFrom(m);
    return (com.galtenex.am.xmlrpc.clientcore.WriteAuditInstruction) $to;
  }

  /** STATIC CONVERTER */
  public static com.galtenex.am.xmlrpc.clientcore.WriteAuditInstruction[] convertWriteAuditInstructions(WriteAuditInstruction[] values) {
    if (values == null) {
      return null;
    }
    com.galtenex.am.xmlrpc.clientcore.WriteAuditInstruction[] oo = new com.galtenex.am.xmlrpc.clientcore.WriteAuditInstruction[values.length];
    for (int i = 0; i < oo.length; i++) {
      oo[i] = values[i].convertWriteAuditInstruction();
    }
    return oo;
  }

  /** STATIC CONVERTER */
  public static WriteAuditInstruction[] readWriteAuditInstructions(com.galtenex.am.xmlrpc.clientcore.WriteAuditInstruction[] values) {
    if (values == null) {
      return null;
    }
    WriteAuditInstruction[] oo = new WriteAuditInstruction[values.length];
    for (int i = 0; i < oo.length; i++) {
      oo[i] = new WriteAuditInstruction(values[i]);
    }
    return oo;
  }

  /**
   * 构造写审计指令
   * @param sessionTokens SessionToken
   * @param eventCategory 事件分类
   * @param eventType 事件类型号
   */
  public WriteAuditInstruction(String[] sessionTokens, String eventCategory, String eventType) {
    // The tokens, category and type go to the client constructor. This bean then wraps the result.
    this(
      new com.galtenex.am.xmlrpc.clientcore.WriteAuditInstruction(sessionTokens, eventCategory, eventType)
    );
  }

  /**
   * 设置事件结果
   * @param result 事件结果
   * @return 写审计指令
   */
  public WriteAuditInstruction setEventResult(String result) {
    this.convertWriteAuditInstruction().setEventResult(result);
    // Returns this bean, not the client object, so calls can be chained on the wrapper.
    return this;
  }

  /**
   * 设置事件结果码
   * @param resultCode 事件结果码
   * @return 写审计指令
   */
  public WriteAuditInstruction setEventResultCode(String resultCode) {
    this.convertWriteAuditInstruction().setEventResultCode(resultCode);
    return this;
  }

  /**
   * 设置事件提示信息
   * @param message 事件提示信息
   * @return 写审计指令
   */
  public WriteAuditInstruction setEventMessage(String message) {
    this.convertWriteAuditInstruction().setEventMessage(message);
    return this;
  }

  /**
   * 设置目标Id
   * @param id 目标Id
   * @return 写审计指令
   */
  public WriteAuditInstruction setTargetId(String id) {
    this.convertWriteAuditInstruction().setTargetId(id);
    return this;
  }

  /**
   * 设置目标的UUID
   * @param uuid 目标的UUID
   * @return 写审计指令
   */
  public WriteAuditInstruction setTargetUUID(String uuid) {
    this.convertWriteAuditInstruction().setTargetUUID(uuid);
    return this;
  }

  /**
   * 设置目标的类名
   * @param objectClass 目标的类名
   * @return 写审计指令
   */
  public WriteAuditInstruction setTargetObjectClass(String objectClass) {
    this.convertWriteAuditInstruction().setTargetObjectClass(objectClass);
    return this;
  }

  /**
   * 设置目标所属的用户仓储
   * @param userStoreId 所属的用户仓储Id
   * @return 写审计指令
   */
  public WriteAuditInstruction setTargetUserStore(String userStoreId) {
    this.convertWriteAuditInstruction().setTargetUserStore(userStoreId);
    return this;
  }

  /**
   * 设置事件修改字段
   * @param name 事件修改字段
   * @param value 事件修改值
   * @return 写审计指令
   */
  public WriteAuditInstruction setEventModifiedField(String name, String value) {
    // Takes a name and value pair. Whether a repeated name replaces or adds an entry is up to the
    // client class.
    this.convertWriteAuditInstruction().setEventModifiedField(name, value);
    return this;
  }

  /**
   * 设置事件修改附加属性
   * @param name 事件修改附加属性
   * @param value 事件修改值
   * @return 写审计指令
   */
  public WriteAuditInstruction setEventExtraAttribute(String name, String value) {
    // A name and value pair, as in setEventModifiedField, but passed to a separate client method.
    this.convertWriteAuditInstruction().setEventExtraAttribute(name, value);
    return this;
  }
}
