package com.galtenex.am.dto.bean;

import java.util.Date;
import java.util.Map;

/** 工作流请求传输对象 (com.galtenex.am.xmlrpc.clientcore.WorkflowRequestTO) */
public final class WorkflowRequestTO extends DataTransferObject {
  /**
   * Empty request. The client object is built on first use by convertWorkflowRequestTO.
   */
  public WorkflowRequestTO() {}

  public WorkflowRequestTO(com.galtenex.am.xmlrpc.clientcore.WorkflowRequestTO to) {
    setFrom(to);
  }

  /**
   * Returns the client request and caches it in $to. Every accessor below goes through it, so all
   * reads and writes hit one shared instance.
   */
  public com.galtenex.am.xmlrpc.clientcore.WorkflowRequestTO convertWorkflowRequestTO() {
    // Any cached object of another type is replaced by a new client request filled from toMap.
    if ($to instanceof com.galtenex.am.xmlrpc.clientcore.WorkflowRequestTO) {
      return (com.galtenex.am.xmlrpc.clientcore.WorkflowRequestTO) $to;
    }
    // Read the map before $to is overwritten, so the new object gets the current values.
    Map m = this.toMap();
    $to = new com.galtenex.am.xmlrpc.clientcore.WorkflowRequestTO();
    $to.setFrom(m);
    return (com.galtenex.am.xmlrpc.clientcore.WorkflowRequestTO) $to;
  }

  /** STATIC CONVERTER */
  public static com.galtenex.am.xmlrpc.clientcore.WorkflowRequestTO[] convertWorkflowRequestTOs(WorkflowRequestTO[] values) {
    if (values == null) {
      return null;
    }
    com.galtenex.am.xmlrpc.clientcore.WorkflowRequestTO[] oo = new com.galtenex.am.xmlrpc.clientcore.WorkflowRequestTO[values.length];
    for (int i = 0; i < oo.length; i++) {
      oo[i] = values[i].convertWorkflowRequestTO();
    }
    return oo;
  }

  /** STATIC CONVERTER */
  public static WorkflowRequestTO[] readWorkflowRequestTOs(com.galtenex.am.xmlrpc.clientcore.WorkflowRequestTO[] values) {
    if (values == null) {
      return null;
    }
    WorkflowRequestTO[] oo = new WorkflowRequestTO[values.length];
    for (int i = 0; i < oo.length; i++) {
      oo[i] = new WorkflowRequestTO(values[i]);
    }
    return oo;
  }

  /**
   * 获取uuid
   * @return uuid
   */
  public String getUuid() {
    return this.convertWorkflowRequestTO().getUuid();
  }

  /**
   * 设置uuid
   * @param value uuid
   */
  public void setUuid(String value) {
    this.convertWorkflowRequestTO().setUuid(value);
  }

  /**
   * 获取id
   * @return id
   */
  public String getId() {
    return this.convertWorkflowRequestTO().getId();
  }

  /**
   * 设置id
   * @param value id
   */
  public void setId(String value) {
    this.convertWorkflowRequestTO().setId(value);
  }

  /**
   * 获取工作流模板ID
   * @return 工作流模板ID
   */
  public String getTemplateId() {
    return this.convertWorkflowRequestTO().getTemplateId();
  }

  /**
   * 设置工作流模板ID
   * @param value 工作流模板ID
   */
  public void setTemplateId(String value) {
    this.convertWorkflowRequestTO().setTemplateId(value);
  }

  /**
   * 获取中介对象的操作名称
   * @return 中介对象的操作名称
   */
  public String getSaveableAction() {
    return this.convertWorkflowRequestTO().getSaveableAction();
  }

  /**
   * 设置中介对象的操作名称
   * @param value 中介对象的操作名称
   */
  public void setSaveableAction(String value) {
    this.convertWorkflowRequestTO().setSaveableAction(value);
  }

  /**
   * 获取中介对象的类别
   * @return 中介对象的类别
   */
  public String getSaveableType() {
    return this.convertWorkflowRequestTO().getSaveableType();
  }

  /**
   * 设置中介对象的类别
   * @param value 中介对象的类别
   */
  public void setSaveableType(String value) {
    this.convertWorkflowRequestTO().setSaveableType(value);
  }

  /**
   * 获取业务状态
   * @return 业务状态
   */
  public String getStatus() {
    return this.convertWorkflowRequestTO().getStatus();
  }

  /**
   * 设置业务状态
   * @param value 业务状态
   */
  public void setStatus(String value) {
    this.convertWorkflowRequestTO().setStatus(value);
  }

  /**
   * 获取目标对象的类别
   * @return 目标对象的类别
   */
  public String getTargetClass() {
    return this.convertWorkflowRequestTO().getTargetClass();
  }

  /**
   * 设置目标对象的类别
   * @param value 目标对象的类别
   */
  public void setTargetClass(String value) {
    this.convertWorkflowRequestTO().setTargetClass(value);
  }

  /**
   * 获取目标对象的uuid
   * @return 目标对象的uuid
   */
  public String getTarget() {
    return this.convertWorkflowRequestTO().getTarget();
  }

  /**
   * 设置目标对象的uuid
   * @param value 目标对象的uuid
   */
  public void setTarget(String value) {
    this.convertWorkflowRequestTO().setTarget(value);
  }

  /**
   * 获取签出时间
   * @return 签出时间
   */
  public Date getCheckedTike() {
    // The name getCheckedTike is kept to match the client accessor it calls.
    return this.convertWorkflowRequestTO().getCheckedTike();
  }

  /**
   * 设置签出时间
   * @param value 签出时间
   */
  public void setCheckedTike(Date value) {
    this.convertWorkflowRequestTO().setCheckedTike(value);
  }

  /**
   * 获取签出人
   * @return 签出人
   */
  public String getChecker() {
    return this.convertWorkflowRequestTO().getChecker();
  }

  /**
   * 设置签出人
   * @param value 签出人
   */
  public void setChecker(String value) {
    this.convertWorkflowRequestTO().setChecker(value);
  }

  /**
   * 获取创建时间
   * @return 创建时间
   */
  public Date getCreatedTime() {
    return this.convertWorkflowRequestTO().getCreatedTime();
  }

  /**
   * 设置创建时间
   * @param value 创建时间
   */
  public void setCreatedTime(Date value) {
    this.convertWorkflowRequestTO().setCreatedTime(value);
  }

  /**
   * 获取创建者
   * @return 创建者
   */
  public String getCreator() {
    return this.convertWorkflowRequestTO().getCreator();
  }

  /**
   * 设置创建者
   * @param value 创建者
   */
  public void setCreator(String value) {
    this.convertWorkflowRequestTO().setCreator(value);
  }

  /**
   * 获取签入时间
   * @return 签入时间
   */
  public Date getMadeTime() {
    return this.convertWorkflowRequestTO().getMadeTime();
  }

  /**
   * 设置签入时间
   * @param value 签入时间
   */
  public void setMadeTime(Date value) {
    this.convertWorkflowRequestTO().setMadeTime(value);
  }

  /**
   * 获取签入人
   * @return 签入人
   */
  public String getMaker() {
    return this.convertWorkflowRequestTO().getMaker();
  }

  /**
   * 设置签入人
   * @param value 签入人
   */
  public void setMaker(String value) {
    this.convertWorkflowRequestTO().setMaker(value);
  }

  /**
   * 获取修改时间
   * @return 修改时间
   */
  public Date getModifiedTime() {
    return this.convertWorkflowRequestTO().getModifiedTime();
  }

  /**
   * 设置修改时间
   * @param value 修改时间
   */
  public void setModifiedTime(Date value) {
    this.convertWorkflowRequestTO().setModifiedTime(value);
  }

  /**
   * 获取最后修改人
   * @return 最后修改人
   */
  public String getModifier() {
    return this.convertWorkflowRequestTO().getModifier();
  }

  /**
   * 设置最后修改人
   * @param value 最后修改人
   */
  public void setModifier(String value) {
    this.convertWorkflowRequestTO().setModifier(value);
  }

  /**
   * 获取保留属性
   * @return 保留属性
   */
  public String getAttr1Char16() {
    return this.convertWorkflowRequestTO().getAttr1Char16();
  }

  /**
   * 设置保留属性
   * @param value 保留属性
   */
  public void setAttr1Char16(String value) {
    this.convertWorkflowRequestTO().setAttr1Char16(value);
  }

  /**
   * 获取保留属性
   * @return 保留属性
   */
  public String getAttr2Char16() {
    return this.convertWorkflowRequestTO().getAttr2Char16();
  }

  /**
   * 设置保留属性
   * @param value 保留属性
   */
  public void setAttr2Char16(String value) {
    this.convertWorkflowRequestTO().setAttr2Char16(value);
  }

  /**
   * 获取保留属性
   * @return 保留属性
   */
  public String getAttr3Char32() {
    return this.convertWorkflowRequestTO().getAttr3Char32();
  }

  /**
   * 设置保留属性
   * @param value 保留属性
   */
  public void setAttr3Char32(String value) {
    this.convertWorkflowRequestTO().setAttr3Char32(value);
  }

  /**
   * 获取保留属性
   * @return 保留属性
   */
  public String getAttr4Char32() {
    return this.convertWorkflowRequestTO().getAttr4Char32();
  }

  /**
   * 设置保留属性
   * @param value 保留属性
   */
  public void setAttr4Char32(String value) {
    this.convertWorkflowRequestTO().setAttr4Char32(value);
  }

  /**
   * 获取保留属性
   * @return 保留属性
   */
  public String getAttr5Char64() {
    return this.convertWorkflowRequestTO().getAttr5Char64();
  }

  /**
   * 设置保留属性
   * @param value 保留属性
   */
  public void setAttr5Char64(String value) {
    this.convertWorkflowRequestTO().setAttr5Char64(value);
  }

  /**
   * 获取保留属性
   * @return 保留属性
   */
  public String getAttr6Char64() {
    return this.convertWorkflowRequestTO().getAttr6Char64();
  }

  /**
   * 设置保留属性
   * @param value 保留属性
   */
  public void setAttr6Char64(String value) {
    this.convertWorkflowRequestTO().setAttr6Char64(value);
  }

  /**
   * 获取保留属性
   * @return 保留属性
   */
  public String getAttr7Char128() {
    return this.convertWorkflowRequestTO().getAttr7Char128();
  }

  /**
   * 设置保留属性
   * @param value 保留属性
   */
  public void setAttr7Char128(String value) {
    this.convertWorkflowRequestTO().setAttr7Char128(value);
  }

  /**
   * 获取保留属性
   * @return 保留属性
   */
  public String getAttr8Char256() {
    return this.convertWorkflowRequestTO().getAttr8Char256();
  }

  /**
   * 设置保留属性
   * @param value 保留属性
   */
  public void setAttr8Char256(String value) {
    this.convertWorkflowRequestTO().setAttr8Char256(value);
  }

  /**
   * 获取保留属性
   * @return 保留属性
   */
  public boolean getFlag1() {
    // The primitive boolean is passed on as is. No null is possible here.
    return this.convertWorkflowRequestTO().getFlag1();
  }

  /**
   * 设置保留属性
   * @param value 保留属性
   */
  public void setFlag1(boolean value) {
    this.convertWorkflowRequestTO().setFlag1(value);
  }

  /**
   * 判断保留属性
   * @return 保留属性
   */
  public boolean isFlag1() {
    // Alias of getFlag1, so both names always return the same value.
    return this.getFlag1();
  }

  /**
   * 获取保留属性
   * @return 保留属性
   */
  public boolean getFlag2() {
    return this.convertWorkflowRequestTO().getFlag2();
  }

  /**
   * 设置保留属性
   * @param value 保留属性
   */
  public void setFlag2(boolean value) {
    this.convertWorkflowRequestTO().setFlag2(value);
  }

  /**
   * 判断保留属性
   * @return 保留属性
   */
  public boolean isFlag2() {
    // Alias of getFlag2.
    return this.getFlag2();
  }

  /**
   * 获取保留属性
   * @return 保留属性
   */
  public int getNumber1() {
    return this.convertWorkflowRequestTO().getNumber1();
  }

  /**
   * 设置保留属性
   * @param value 保留属性
   */
  public void setNumber1(int value) {
    this.convertWorkflowRequestTO().setNumber1(value);
  }

  /**
   * 获取保留属性
   * @return 保留属性
   */
  public int getNumber2() {
    return this.convertWorkflowRequestTO().getNumber2();
  }

  /**
   * 设置保留属性
   * @param value 保留属性
   */
  public void setNumber2(int value) {
    this.convertWorkflowRequestTO().setNumber2(value);
  }

  /**
   * 获取保留属性
   * @return 保留属性
   */
  public Date getTime1() {
    return this.convertWorkflowRequestTO().getTime1();
  }

  /**
   * 设置保留属性
   * @param value 保留属性
   */
  public void setTime1(Date value) {
    this.convertWorkflowRequestTO().setTime1(value);
  }

  /**
   * 获取保留属性
   * @return 保留属性
   */
  public Date getTime2() {
    return this.convertWorkflowRequestTO().getTime2();
  }

  /**
   * 设置保留属性
   * @param value 保留属性
   */
  public void setTime2(Date value) {
    this.convertWorkflowRequestTO().setTime2(value);
  }

  /**
   * 获取版本
   * @return 版本
   */
  public int getVersion() {
    return this.convertWorkflowRequestTO().getVersion();
  }

  /**
   * 设置版本
   * @param value 版本
   */
  public void setVersion(int value) {
    this.convertWorkflowRequestTO().setVersion(value);
  }

  /**
   * 获取是否已经批准
   * @return 是否已经批准
   */
  public boolean getComplete() {
    return this.convertWorkflowRequestTO().getComplete();
  }

  /**
   * 设置是否已经批准
   * @param value 是否已经批准
   */
  public void setComplete(boolean value) {
    this.convertWorkflowRequestTO().setComplete(value);
  }

  /**
   * 判断是否已经批准
   * @return 是否已经批准
   */
  public boolean isComplete() {
    // Alias of getComplete.
    return this.getComplete();
  }

  /**
   * 判断是否被标记为删除
   * @return 是否被标记为删除
   */
  public boolean isDeleting() {
    // Alias of getDeleting.
    return this.getDeleting();
  }

  /**
   * 获取是否被标记为删除
   * @return 是否被标记为删除
   */
  public boolean getDeleting() {
    return this.convertWorkflowRequestTO().getDeleting();
  }

  /**
   * 设置是否被标记为删除
   * @param value 是否被标记为删除
   */
  public void setDeleting(boolean value) {
    this.convertWorkflowRequestTO().setDeleting(value);
  }

  /**
   * 判断是否可设置属性值
   * @return 是否可设置属性值
   */
  public boolean isEditable() {
    // Alias of getEditable.
    return this.getEditable();
  }

  /**
   * 获取是否可设置属性值
   * @return 是否可设置属性值
   */
  public boolean getEditable() {
    return this.convertWorkflowRequestTO().getEditable();
  }

  /**
   * 设置是否可设置属性值
   * @param value 是否可设置属性值
   */
  public void setEditable(boolean value) {
    this.convertWorkflowRequestTO().setEditable(value);
  }

  /**
   * 判断是否为新建的对象
   * @return 是否为新建的对象
   */
  public boolean isNew() {
    // Alias of getNew.
    return this.getNew();
  }

  /**
   * 获取是否为新建的对象
   * @return 是否为新建的对象
   */
  public boolean getNew() {
    return this.convertWorkflowRequestTO().getNew();
  }

  /**
   * 设置是否为新建的对象
   * @param value 是否为新建的对象
   */
  public void setNew(boolean value) {
    this.convertWorkflowRequestTO().setNew(value);
  }

  /**
   * 获取中介对象数组
   * @return 中介对象数组
   */
  public Object[] getSaveableInfos() {
    // Elements are untyped and passed through without conversion, unlike getHistories.
    return this.convertWorkflowRequestTO().getSaveableInfos();
  }

  /**
   * 设置中介对象数组
   * @param value 中介对象数组
   */
  public void setSaveableInfos(Object[] value) {
    this.convertWorkflowRequestTO().setSaveableInfos(value);
  }

  /**
   * 获取工作流历史信息数组
   * @return 工作流历史信息数组
   */
  public HistoryEntryTO[] getHistories() {
    // New HistoryEntryTO wrappers on each call. Changes are stored only through setHistories.
    return HistoryEntryTO.readHistoryEntryTOs(
      this.convertWorkflowRequestTO().getHistories()
    );
  }

  /**
   * 设置工作流历史信息数组
   * @param value 工作流历史信息数组
   */
  public void setHistories(HistoryEntryTO[] value) {
    this.convertWorkflowRequestTO().setHistories(
      HistoryEntryTO.convertHistoryEntryTOs(value)
    );
  }

  /**
   * 获取工作流内容字符串数组
   * @return 工作流内容字符串数组
   */
  public String[] getContent() {
    // Returns the client's array directly, with no conversion.
    return this.convertWorkflowRequestTO().getContent();
  }

  /**
   * 设置工作流内容字符串数组
   * @param value 工作流内容字符串数组
   */
  public void setContent(String[] value) {
    this.convertWorkflowRequestTO().setContent(value);
  }
}
